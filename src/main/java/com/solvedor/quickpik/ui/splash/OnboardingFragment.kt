/*
 * Shows one onboarding page whose text and picture are chosen from an integer index kept in the
 * fragment arguments. instantiate stores the index in a Bundle before the fragment is attached,
 * and onViewCreated reads it back once the layout inflated in onCreateView exists.
 */
package com.solvedor.quickpik.ui.splash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.trello.rxlifecycle2.components.support.RxFragment
import com.solvedor.quickpik.R

class OnboardingFragment : RxFragment() {

    companion object {
        private const val EXTRA_INDEX = "index"

        fun instantiate(index: Int): OnboardingFragment {

            val bundle = Bundle()
            bundle.putInt(EXTRA_INDEX, index)

            val onboardingFragment = OnboardingFragment()
            onboardingFragment.arguments = bundle

            return onboardingFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_onboarding, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Null when no arguments were set; null and any index other than 1 or 2 fall to the else
        // branches, so index 0 or 7 both show the scan-QR-code text with asset_art_03.
        val index = arguments?.getInt(EXTRA_INDEX)

        requireView().findViewById<TextView>(R.id.text).setText(when(index) {
            1 -> R.string.onboarding_reload_your_wallet_with_cash
            2 -> R.string.onboarding_pick_your_treat_and_enjoy
            else -> R.string.onboarding_scan_qr_code
        })

        requireView().findViewById<ImageView>(R.id.icon).setImageResource(when(index) {
            1 -> R.drawable.asset_art_04
            2 -> R.drawable.asset_art_05
            else -> R.drawable.asset_art_03
        })
    }

}
