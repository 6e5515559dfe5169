/*
 * Supplies a ViewPager with one page per assistant in the application's list, each page an
 * AssistantFragment that receives its assistant as a parcelable argument and the adapter's current
 * click listener. Because getItemPosition reports POSITION_NONE for every object, the pager drops
 * and rebuilds all pages whenever the data set is reported as changed. Fragments keep the listener
 * that was set when they were created, so setOnClickAssistantListener should be called before
 * pages are built.
 */
package net.syrevia.secretdiarylib.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.fragment.AssistantFragment;
import net.syrevia.secretdiarylib.model.AssistantBean;

public class AssistantSelectionViewPagerAdapter extends FragmentStatePagerAdapter {

	private List<AssistantBean> assistants;
	private SecretDiaryApplication mApplicationContext;
	private View.OnClickListener onClickAssistantListener;
	
	public AssistantSelectionViewPagerAdapter (SecretDiaryApplication context, FragmentManager supportFragmentManager) {
		super(supportFragmentManager);
		this.mApplicationContext = context;
		// The list is read once here, and getCount and getItem use it directly, so the page count
		// follows this list.
		assistants = mApplicationContext.getAssistants();
	}
	
	public void setOnClickAssistantListener(View.OnClickListener onclickListener) {
		onClickAssistantListener = onclickListener;
	}

	@Override
	public Fragment getItem(int position) {
		AssistantFragment assistantFragment = new AssistantFragment();
		// The listener is handed over before the fragment is attached, so a null listener here
		// leaves the page without a click handler.
		assistantFragment.setOnClickAssistantListener(this.onClickAssistantListener);
		Bundle bundle = new Bundle();
		bundle.putParcelable(AssistantFragment.ASSISTANT_KEY, this.assistants.get(position));
		assistantFragment.setArguments(bundle);
		return assistantFragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Clearing the listener first stops a destroyed fragment from still pointing at the
		// adapter's listener.
		if (object instanceof AssistantFragment)
			((AssistantFragment)object).setOnClickAssistantListener(null);
		super.destroyItem(container, position, object);
	}

	@Override
	public int getCount() {
		return this.assistants.size();
	}
	
	@Override
	public int getItemPosition(Object object) {
		return PagerAdapter.POSITION_NONE; // no caching of fragments
	}

}
