/*
 * Reuses ContactsAdapter for a dialer contact list and replaces only the row binding. Rows read
 * the DialerFragment.ContactsQuery columns, always show the phone number on the second line and
 * never show the favourite star. They also skip search highlighting and the selected-row
 * background.
 */
package ru.bralelix.rtuclient.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import ru.bralelix.rtuclient.common.UIUtils;
import ru.bralelix.rtuclient.ui.DialerFragment.ContactsQuery;

public class DialerContactsAdapter extends ContactsAdapter {

    public DialerContactsAdapter(Fragment parentFragment, Context context, AdapterView.OnItemClickListener listener) {
        super(parentFragment, context, listener);
    }

    @Override
    protected void bindView(View itemView, Cursor cursor) {

        final ViewHolder holder = (ViewHolder) itemView.getTag();
        // Takes the position from the holder rather than from the cursor. The letter shows when
        // this row is the first row of its section. A row missing from positionToSection reads as
        // section 0.
        int pos = holder.getAbsoluteAdapterPosition();

            if( mShowIndexes && sectionToPosition.get(positionToSection.get(pos)) == pos){
                UIUtils.visible(holder.indexLetter);
                holder.indexLetter.setText(mIndexSections[positionToSection.get(pos)]);
            } else  UIUtils.gone(holder.indexLetter);

        // This cursor has its own column layout, DialerFragment.ContactsQuery.
        String photoUri = cursor.getString(ContactsQuery.PHOTO_THUMBNAIL_DATA);
        String name = cursor.getString(ContactsQuery.DISPLAY_NAME);
        String phone = cursor.getString(ContactsQuery.PHONE);

        // The star is always hidden and text2 always shown, because a recycled view may carry the
        // other state.
        holder.favoriteIcon.setVisibility(View.GONE);
        holder.text1.setText(name);
        holder.text2.setVisibility(View.VISIBLE);
        holder.text2.setText(phone);

        Uri contactUri = ContactsContract.Contacts.getLookupUri(cursor.getLong(ContactsQuery.ID),
                cursor.getString(ContactsQuery.LOOKUP_KEY));

        holder.icon.assignContactUri(contactUri);
        if(photoUri!=null) mImageLoader.displayImage(Uri.parse(photoUri),holder.icon);
        else mImageLoader.displayImage(null, holder.icon);

    }
}
