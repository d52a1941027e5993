package com.quameto.android.solitaires;

import android.graphics.Bitmap;

/**
 * One tile of a picker grid: its preview and the name shown under it (none for card sets).
 */
class RecyclerItemObject {
    private final Bitmap image;
    private String name;

    RecyclerItemObject(Bitmap image) {
        this.image = image;
    }

    Bitmap getImage() {
        return image;
    }

    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }
}
