package co.mellevel.lib.stat.bean;

import java.io.Serializable;

/**
 * Base of the beans read from the API's JSON.
 */
public class BaseBean implements Serializable {
}
