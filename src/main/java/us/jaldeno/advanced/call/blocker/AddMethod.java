/*
 * Shows a dialog listing seven ways to add a number to a block list, each row with an icon, a
 * label and a description. The choice is reported by broadcasting the ADD_NUMBER_TO_BLOCK_LIST
 * action with an "ADD" extra holding the chosen label's text. Cancelling the dialog sends
 * "CANCELLED" in that extra instead. The activity only hosts the dialog and finishes after either
 * outcome. The inner adapter reads the two label arrays by list position, so their order has to
 * match the switch in the click listener.
 */
package us.jaldeno.advanced.call.blocker;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

public class AddMethod extends ListActivity {

    /**
     * mMenuArray and mDescriptionArray are parallel arrays of seven entries each; index i in one
     * describes the same row as index i in the other.
     */
    public String[] mMenuArray;
    public String[] mDescriptionArray;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context mContext = getBaseContext();
        mMenuArray = new String[]{getString(R.string.add_contacts),
                getString(R.string.add_contact_group), getString(R.string.add_call_log),
                getString(R.string.add_text_messaging), getString(R.string.add_manual),
                getString(R.string.last_number), getString(R.string.last_sms)};

        mDescriptionArray = new String[]{getString(R.string.add_contacts_d),
                getString(R.string.add_contact_group_d), getString(R.string.add_call_log_d),
                getString(R.string.add_text_messaging_d), getString(R.string.add_manual_d),
                getString(R.string.last_number_d), getString(R.string.last_sms_d), };

        AlertDialog.Builder confirmation = new AlertDialog.Builder(this);
        confirmation.setTitle(R.string.add_number);

        // The adapter gets the base context for inflating rows and decoding icons.
        ListAdapter mListAdapter = new EfficientAdapter(mContext);
        confirmation.setAdapter(mListAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent mIntent = new Intent("us.jaldeno.advanced.call.blocker.ADD_NUMBER_TO_BLOCK_LIST");
                // which is the clicked row position, and the cases follow the order of mMenuArray;
                // for example, which = 4 puts the add_manual string into "ADD". The extra holds
                // the localized label text rather than the index, so any receiver that compares it
                // must resolve the same string resources.
                switch (which) {
                    case 0:
                        mIntent.putExtra("ADD", getString(R.string.add_contacts));
                        break;
                    case 1:
                        mIntent.putExtra("ADD", getString(R.string.add_contact_group));
                        break;
                    case 2:
                        mIntent.putExtra("ADD", getString(R.string.add_call_log));
                        break;
                    case 3:
                        mIntent.putExtra("ADD", getString(R.string.add_text_messaging));
                        break;
                    case 4:
                        mIntent.putExtra("ADD", getString(R.string.add_manual));
                        break;
                    case 5:
                        mIntent.putExtra("ADD", getString(R.string.last_number));
                        break;
                    case 6:
                        mIntent.putExtra("ADD", getString(R.string.last_sms));
                        break;
                }
                // Both the click path and the cancel path broadcast before finishing, so a
                // listener always hears one outcome.
                sendBroadcast(mIntent);
                finish();
            }
        });

        // Cancel fires on back or an outside touch, not on a list click, so the two listeners
        // never both send.
        confirmation.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Intent mIntent = new Intent("us.jaldeno.advanced.call.blocker.ADD_NUMBER_TO_BLOCK_LIST");
                mIntent.putExtra("ADD", "CANCELLED");
                sendBroadcast(mIntent);
                finish();
            }
        });

        confirmation.show();
    }

    /**
     * Icons are decoded once in the constructor and shared by every row instead of being decoded
     * per getView call.
     */
    private class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Bitmap mIconContacts;
        private Bitmap mIconContactGroup;
        private Bitmap mIconLast;
        private Bitmap mIconLastSMS;
        private Bitmap mIconLog;
        private Bitmap mIconType;
        private Bitmap mIconImport;
        private Bitmap mIconSMS;

        public EfficientAdapter(Context context) {
            mInflater = LayoutInflater.from(context);

            mIconContacts = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.dia_contacts);
            mIconContactGroup = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.dia_group);
            mIconLast = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.sym_call_incoming);
            mIconLastSMS = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.dia_sms_last);
            mIconLog = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.dia_log);
            mIconType = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.dia_type);
            mIconSMS = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.dia_sms);
        }

        public int getCount() {
            // The row count comes from mMenuArray; a null array yields an empty list.
            return mMenuArray == null ? 0 : mMenuArray.length;
        }

        /**
         * Items carry no data object; the position itself serves as both item and id.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new row is inflated only when no recycled view is offered; the ViewHolder in the
            // tag saves repeating findViewById lookups on reuse.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.dia_list_item_icon_text, null);

                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.number = (TextView) convertView.findViewById(R.id.number);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.name.setText(mMenuArray[position]);
            holder.number.setText(mDescriptionArray[position]);

            // The icon is chosen by comparing the row's label text with string resources rather
            // than by position; for example, position 5 holds the last_number text and gets
            // mIconLast. Any label that matches none of the branches falls through to the last-SMS
            // icon.
            if (mMenuArray[position].equals(getString(R.string.add_contacts)))
                holder.icon.setImageBitmap(mIconContacts);
            else if (mMenuArray[position].equals(getString(R.string.add_contact_group)))
                holder.icon.setImageBitmap(mIconContactGroup);
            else if (mMenuArray[position].equals(getString(R.string.add_call_log)))
                holder.icon.setImageBitmap(mIconLog);
            else if (mMenuArray[position].equals(getString(R.string.add_text_messaging)))
                holder.icon.setImageBitmap(mIconSMS);
            else if (mMenuArray[position].equals(getString(R.string.add_manual)))
                holder.icon.setImageBitmap(mIconType);
            else if (mMenuArray[position].equals(getString(R.string.import_list)))
                holder.icon.setImageBitmap(mIconImport);
            else if (mMenuArray[position].equals(getString(R.string.last_number)))
                holder.icon.setImageBitmap(mIconLast);
            else
                holder.icon.setImageBitmap(mIconLastSMS);

            return convertView;
        }

        class ViewHolder {
            TextView name;
            TextView number;
            ImageView icon;
        }
    }

}
