/*
 * Hosts two tabs that both run BlockList and pass MODE "BLOCK" or "EXCEPTION", so a single screen
 * class shows either table.
 */
package us.jaldeno.advanced.call.blocker;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * Two tabs, each a BlockList: the block list and the exception list, chosen by the MODE extra.
 */
public class BlockListActivity extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_layout);

		TabHost mTabHost = getTabHost();
		// Each tab's tag matches the MODE it passes.
		mTabHost.addTab(mTabHost.newTabSpec("BLOCK")
				.setIndicator(getString(R.string.block_list))
				.setContent(new Intent(this, BlockList.class).putExtra("MODE", "BLOCK")));
		mTabHost.addTab(mTabHost.newTabSpec("EXCEPTION")
				.setIndicator(getString(R.string.exception_list))
				.setContent(new Intent(this, BlockList.class).putExtra("MODE", "EXCEPTION")));
	}
}
