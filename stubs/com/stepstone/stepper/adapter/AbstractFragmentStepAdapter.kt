// Stand-in for material-stepper's AbstractFragmentStepAdapter (com.stepstone.stepper, not served by any
// registry): a fragment pager adapter whose pages are the steps it creates.
package com.stepstone.stepper.adapter

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.stepstone.stepper.Step

abstract class AbstractFragmentStepAdapter(
    /** The manager the pages are added to (under the pager's "android:switcher:<id>:<position>" tags). */
    val fragmentManager: FragmentManager,
    protected val context: Context
) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /** The step shown at [position]; it must be a Fragment. */
    abstract fun createStep(position: Int): Step

    override fun getItem(position: Int): Fragment = createStep(position) as Fragment
}
