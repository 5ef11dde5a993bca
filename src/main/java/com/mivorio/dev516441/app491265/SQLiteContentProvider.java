/*
 * Declares an abstract content provider base that holds one Boolean flag per calling thread.
 */
package com.mivorio.dev516441.app491265;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();

}
