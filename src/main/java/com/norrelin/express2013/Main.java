/*
 * Entry activity that inherits all of its behaviour from MyLoaderActivity unchanged.
 */
package com.norrelin.express2013;

import com.norrelin.taxcamera.MyLoaderActivity;

public class Main extends MyLoaderActivity {

}
