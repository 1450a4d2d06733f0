/*
 * Int constants 1 and 2 numbering the fields of a photo.
 */
package com.google.android.gtalkservice.proto;

public interface Photo {
    int TYPE = 1;

    int DATA = 2;
}
