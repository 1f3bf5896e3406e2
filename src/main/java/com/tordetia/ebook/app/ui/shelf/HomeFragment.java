package com.tordetia.ebook.app.ui.shelf;

/**
 * The single page of publish (review) mode: the same shelf as the shelf tab, with the same
 * edit-mode API (isEditMode, setEditMode) that MainActivity's back handling uses.
 */
public class HomeFragment extends BookShelfFragment {

    public HomeFragment() {
    }
}
