package de.evrizo.im.newvisual;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import de.evrizo.im.util.Logger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class helps to use {@link Fragment}s more safely. It 1) catches exceptions on commit, so
 * {@link #commitFragmentTransactionAllowingStateLoss()} never throws them and 2) saves info about every
 * replaced {@link Fragment}'s simple class name and activity name.
 */
public class FragmentTransactionHelper {

	/**
	 * Map saves all replaced {@link Fragment}s parameters.</br> Format:<br> ActivityName$container_id = Fragment class name
	 */
	public static final Hashtable<String, String> fragmentTable = new Hashtable<String, String>();

	/**
	 * A single transaction, committed by one of the commit methods.
	 */
	private FragmentTransaction activeTransaction;
	private String activeActivityName;
	private BaseFragmentActivity fragmentActivity;

	/**
	 * Creates new instance
	 * 
	 * @param activityName
	 *            - current activity name
	 * @param activeTransaction
	 *            - {@link FragmentTransaction}
	 * @param fragmentActivity
	 *            - current activity which shall extend {@link BaseFragmentActivity}
	 */
	public FragmentTransactionHelper(String activityName, FragmentTransaction activeTransaction, BaseFragmentActivity fragmentActivity) {
		this.activeActivityName = activityName;
		this.activeTransaction = activeTransaction;
		this.fragmentActivity = fragmentActivity;
	}

	/**
	 * Replaces fragment in container and saves this info
	 * {@link FragmentTransaction#replace(int, Fragment)}
	 * 
	 * @param containerId
	 *            - the container to be used to replace content
	 * @param fragment
	 *            - new instance of the Fragment
	 */
	public void replace(int containerId, Fragment fragment) {
		// save fragment info
		fragmentTable.put(activeActivityName + "$" + containerId, fragment.getClass().getSimpleName());
		// The key is activity name + "$" + container id. A later replace for the same container
		// overwrites the entry, and entries are never removed here.
		activeTransaction.replace(containerId, fragment);
	}

	/**
	 * {@link FragmentTransaction#setTransition(int)}
	 * 
	 * @param transit
	 *            - either {@link FragmentTransaction#TRANSIT_FRAGMENT_CLOSE},
	 *            {@link FragmentTransaction#TRANSIT_FRAGMENT_FADE}, {@link FragmentTransaction#TRANSIT_FRAGMENT_OPEN}, or
	 *            {@link FragmentTransaction#TRANSIT_NONE}.
	 */
	public void setTransition(int transit) {
		activeTransaction.setTransition(transit);
	}

	/**
	 * {@link FragmentTransaction#commit()}
	 */
	public void commitFragmentTransaction() {
		// Unlike the state-loss variant, this call is not guarded or caught.
		activeTransaction.commit();
	}

	/**
	 * {@link FragmentTransaction#commitAllowingStateLoss()}
	 */
	public void commitFragmentTransactionAllowingStateLoss() {
		// With no activity, a destroyed one, or one past onSaveInstanceState, the transaction is
		// dropped with only a log line.
		if (fragmentActivity == null) {
			Logger.e("FragmentTransactionHelper - commitFragmentTransactionAllowingStateLoss: fragmentActivity is NULL");
			return;
		} else if (fragmentActivity.isDistroyed() || fragmentActivity.isOnsaveInstance()) {
			Logger
					.e("FragmentTransactionHelper - commitFragmentTransactionAllowingStateLoss: fragmentActivity is distroyed or passed OnSaveInstance state, hCode: "
							+ fragmentActivity.hashCode());
			return;
		}
		try {
			activeTransaction.commitAllowingStateLoss();
		} catch (Throwable t) {
			Logger.d("FragmentTransactionHelper - commitAllowingStateLoss activity " + fragmentActivity + ", haCode: "
					+ fragmentActivity.hashCode());
			if (fragmentActivity != null) {
				Logger.d(" - activity isDistroyed: " + fragmentActivity.isDistroyed() + ", isOnSaveInstance: "
						+ fragmentActivity.isOnsaveInstance());
			}
			Logger.e("FragmentTransactionHelper - commitAllowingStateLoss ERROR", t);
		}
	}

	/**
	 * Get all loaded {@link Fragment}s for passed activity name
	 * 
	 * @return {@link Vector} with loaded fragments class names
	 */
	public static Vector<String> getActiveFragmentsForActivity(String activityName) {
		// Keys match on the exact activity name followed by "$". The result order
		// follows the Hashtable and is unspecified.
		Enumeration<String> fragmentItems = fragmentTable.keys();
		Vector<String> containFragments = new Vector<String>();
		while (fragmentItems.hasMoreElements()) {
			String key = fragmentItems.nextElement();
			if (key.startsWith(activityName + "$")) {
				containFragments.add(fragmentTable.get(key));
			}
		}
		return containFragments;
	}
}
