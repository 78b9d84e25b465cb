/*
 * Base fragment that holds the MODE argument key and its two values, and passes a header
 * left-button click to every registered PolymorphFragmentListener.
 */
package com.elratra.emailsecure.fragments.swiping;

/**
 * Base PolymorphFragment
 * 
 */
public abstract class PolymorphFragment extends BaseSwipingFragment {

	public final static String MODE = "MODE";
	public final static String FULLSCREEN_MODE = "FULLSCREEN_MODE";
	public final static String INNER_MODE = "INNER_MODE";

	@Override
	public void headerLeftButtonClicked() {
		for(PolymorphFragmentListener listener: getListenerByClass(PolymorphFragmentListener.class)){
			listener.headerLeftButtonClicked();
		}
	}
}
