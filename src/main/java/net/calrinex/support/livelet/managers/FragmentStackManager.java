/*
 * A process-wide singleton that keeps fragments in last-in, first-out order, with the head of the
 * LinkedList as the top. push adds at the head, and peekTop and pop read from it. On an empty
 * stack, peekTop and pop return null and getTopFragmentName returns "". Only getInstance is
 * synchronized.
 */
package net.calrinex.support.livelet.managers;

import androidx.fragment.app.Fragment;

import java.util.LinkedList;
import java.util.NoSuchElementException;

import net.calrinex.support.livelet.utils.AppLog;

public class FragmentStackManager
{
	private static FragmentStackManager instance;
	private LinkedList<Fragment> fragmentStack = new LinkedList<>();

	public static synchronized FragmentStackManager getInstance()
	{
		if (instance == null)
			instance = new FragmentStackManager();

		return instance;
	}

	public Fragment peekTop()
	{
		return fragmentStack.peekFirst();
	}

	public String getTopFragmentName()
	{
		Fragment topFragment = peekTop();
		if (topFragment == null)
			return "";

		return topFragment.getClass().getSimpleName();
	}

	/**
	 * Turns the NoSuchElementException that LinkedList.pop throws on an empty list into null.
	 */
	public Fragment pop()
	{
		try
		{
			return fragmentStack.pop();
		}
		catch (NoSuchElementException e)
		{
			return null;
		}
	}

	public void logStack()
	{
		AppLog.logDebug("StackManager", "StackManager --> " + fragmentStack.toString());
	}

	public void push(Fragment fragment)
	{
		fragmentStack.push(fragment);
	}

	public int size()
	{
		return fragmentStack.size();
	}
}
