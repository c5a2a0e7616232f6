/*
 * Pager adapter whose fragments and page count depend on the screen it was built for.
 */
package com.torbefen.base

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.torbefen.bookmark.BookmarkFragment
import com.torbefen.chat.ChatListFragment
import com.torbefen.utils.SCREEN

public class BaseTabLayoutPagerAdapter(
    fm: FragmentManager , private var tabSelected : SCREEN
) : FragmentPagerAdapter(fm) {

    // return size of viewPager
    override fun getCount(): Int {
        // CHAT and BOOKMARK each give two pages; any other screen gives none.
        if ( tabSelected == SCREEN.CHAT)
            return 2
        else if ( tabSelected == SCREEN.BOOKMARK)
            return 2
        else
            return 0
    }

    // view pager child fragment
    override fun getItem(position: Int): Fragment {
        // Each position gets a new fragment of the same type, so both pages of a screen hold one
        // class.
        return  if (tabSelected == SCREEN.CHAT) {
            ChatListFragment()
        } else if (tabSelected == SCREEN.BOOKMARK) {
            BookmarkFragment()
        }else
            ChatListFragment()
    }

    // setTitle of tab name
    override fun getPageTitle(position: Int): CharSequence? {

        // Titles go by position only: 0 is Mentor and any other is Cotraveller, whatever the
        // screen.
        return if (position == 0)
            "Mentor"
        else "Cotraveller"
    }
}
