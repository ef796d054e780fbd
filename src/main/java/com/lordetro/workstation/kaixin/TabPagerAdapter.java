package com.lordetro.workstation.kaixin;

import androidx.fragment.app.Fragment;

import java.util.List;

class TabPagerAdapter extends androidx.fragment.app.m {
    private List<Fragment> fragments;

    TabPagerAdapter(androidx.fragment.app.i fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment m(int position) {
        return fragments.get(position);
    }

    /**
     * Always reports 1, whatever the size of fragments.
     */
    @Override
    public int c() {
        return 1;
    }
}
