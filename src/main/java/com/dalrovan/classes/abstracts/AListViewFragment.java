package com.dalrovan.classes.abstracts;

import com.blunderer.materialdesignlibrary.fragments.ListViewFragment;

/**
 * The app's base for a list with pull to refresh.
 */
public abstract class AListViewFragment extends ListViewFragment {}
