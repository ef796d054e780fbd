/*
 * Serves fragments from the given list to a ViewPager by position.
 */
package com.lordetro.workstation.kaixin;

import androidx.fragment.app.Fragment;

import java.util.List;

class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
    private List<Fragment> fragments;

    TabPagerAdapter(androidx.fragment.app.FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return 1;
    }
}
