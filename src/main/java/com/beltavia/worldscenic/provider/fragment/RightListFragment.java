package com.beltavia.worldscenic.provider.fragment;

/**
 * The right sliding menu: the same category list as the left one.
 */
public class RightListFragment extends LeftListFragment {
}
