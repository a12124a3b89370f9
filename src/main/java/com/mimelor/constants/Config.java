/*
 * Request codes for runtime permission prompts, from 100 to 104, one per permission set, so each
 * result can be told apart.
 */
package com.mimelor.constants;

public class Config {

    //runTime permissions
    public static final int REQUEST_ALL_PERMISSION = 100;
    public static final int REQUEST_LOCATION_PERMISSION = 101;
    public static final int REQUEST_READ_STORAGE_PERMISSION = 102;
    public static final int REQUEST_WRITE_STORAGE_PERMISSION = 103;
    public static final int REQUEST_READ_WRITE_STORAGE_PERMISSION = 104;

}
