/*
 * Base for the app's screens: onCreate inflates the subclass's layout from getLayoutId, binds its
 * annotated views with ButterKnife, and installs a toolbar as the action bar when the layout has
 * one. onDestroy releases those bindings.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import free.vpn.unblock.proxy.vpn.master.pro.R;

abstract public class BaseActivity extends AppCompatActivity {
    Context context;
    Toolbar toolbar;
    private Unbinder unbinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(getLayoutId());
        // Binding must follow setContentView, because the views are looked up in the inflated
        // layout.
        unbinder = ButterKnife.bind(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbinder.unbind();
    }

    @LayoutRes
    public abstract int getLayoutId();
}
