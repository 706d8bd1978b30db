/*
 * Exposes FileProvider under the app's own class name, adding no behavior.
 */
package com.sylerel.gamma.util;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
