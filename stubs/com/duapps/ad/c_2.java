// Stand-in for the DU ad SDK (com.duapps.ad, names as the project spells them): native ad callbacks,
// a(ad, error) failed load, a(ad) loaded, b(ad) clicked.
package com.duapps.ad;

public interface c_2 {
    void a(e ad, a_2 error);

    void a(e ad);

    void b(e ad);
}
