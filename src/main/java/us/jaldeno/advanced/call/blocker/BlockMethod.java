package us.jaldeno.advanced.call.blocker;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

public class BlockMethod extends ListActivity {

	public String[] mMenuArray;
	public String[] mDescriptionArray;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Context mContext = BlockMethod.this.getBaseContext();

        // Order matters. Each index here matches a which case in onClick and the icon choice in
        // getView, and mDescriptionArray must stay in the same order.
        mMenuArray = new String[] { 
        								getString(R.string.answer_end), 
        								getString(R.string.decline), 
        								getString(R.string.silence) 
        			};

        mDescriptionArray = new String[] { 
        									getString(R.string.answer_end_sum), 
        									getString(R.string.send_to_vm_sum), 
        									getString(R.string.silence_sum) 
    			};

		// The choices are shown in a dialog rather than in the ListActivity's own list.
		AlertDialog.Builder confirmation = new AlertDialog.Builder(this);

		confirmation.setTitle(R.string.method);

		ListAdapter mListAdapter = new EfficientAdapter(mContext);
		confirmation.setAdapter(mListAdapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Every choice and every cancel is broadcast with this action. METHOD holds the
				// chosen label text, or "CANCELLED" on cancel.
				Intent mIntent = new Intent("us.jaldeno.advanced.call.blocker.CALL_BLOCK_METHOD_CHANGED");
				switch (which) {
				case 0:
					// end
					mIntent.putExtra("METHOD", getString(R.string.answer_end));
					break;
				case 1:
					// sendToVoicemail
					mIntent.putExtra("METHOD", getString(R.string.decline));
					break;
				case 2:
					// silence
					mIntent.putExtra("METHOD", getString(R.string.silence));
					break;
				// Any index outside 0 to 2 is broadcast without a METHOD extra.
				default:
					break;
				}
				sendBroadcast(mIntent);
				// The activity finishes after any choice, so it only lives as long as the dialog.
				finish();
			}
		});
		confirmation.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Intent mIntent = new Intent("us.jaldeno.advanced.call.blocker.CALL_BLOCK_METHOD_CHANGED");
				mIntent.putExtra("METHOD", "CANCELLED");
				sendBroadcast(mIntent);
				finish();
			}
		});

		confirmation.show();

	}

	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		private Bitmap mIconAnswerEnd;
		private Bitmap mIconVoicemail;
		private Bitmap mIconSilence;

		public EfficientAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);

			Resources mResources = context.getResources();
			mIconAnswerEnd = BitmapFactory.decodeResource(mResources,
					R.drawable.dia_answer_and_end);
			mIconVoicemail = BitmapFactory.decodeResource(mResources,
					R.drawable.dia_decline);
			mIconSilence = BitmapFactory.decodeResource(mResources,
					R.drawable.dia_silence_ringer);
		}

		@Override
		public int getCount() {
			// This is 3 once onCreate has filled the menu.
			return mMenuArray == null ? 0 : mMenuArray.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid
			// unnecessary calls to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is
			// no need to re-inflate it. We only inflate a new View when the
			// convertView supplied by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.dia_list_item_icon_text, null);

				// Creates a ViewHolder and store references to the children
				// views we want to bind data to.
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.number = (TextView) convertView.findViewById(R.id.number);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextView
				// and the ImageView.
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.
			holder.name.setText(mMenuArray[position]);
			holder.number.setText(mDescriptionArray[position]);

			// Icons are matched by label text, so any label other than the first two gets the
			// silence icon.
			if (mMenuArray[position].equals(getString(R.string.answer_end))) {
				holder.icon.setImageBitmap(mIconAnswerEnd);
			} else if (mMenuArray[position].equals(getString(R.string.decline))) {
				holder.icon.setImageBitmap(mIconVoicemail);
			} else {
				holder.icon.setImageBitmap(mIconSilence);
			}

			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView number;
			ImageView icon;
		}
	}
}
