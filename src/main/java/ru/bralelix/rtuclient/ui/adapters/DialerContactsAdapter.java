package ru.bralelix.rtuclient.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import ru.bralelix.rtuclient.common.UIUtils;

/**
 * Dialer variant. The second line always shows the phone number, and there is no favourite icon,
 * search highlight or selection background.
 */
public class DialerContactsAdapter extends ContactsAdapter {

    public DialerContactsAdapter(Fragment parentFragment, Context context, AdapterView.OnItemClickListener listener) {
        super(parentFragment, context, listener);
    }

    @Override
    protected void bindView(View itemView, Cursor cursor) {

        final ViewHolder holder = (ViewHolder) itemView.getTag();
        int pos = holder.getAbsoluteAdapterPosition();

            // Same rule as the base class: a letter shows only on the first row of its section.
            if( mShowIndexes && sectionToPosition.get(positionToSection.get(pos)) == pos){
                UIUtils.visible(holder.indexLetter);
                holder.indexLetter.setText(mIndexSections[positionToSection.get(pos)]);
            } else  UIUtils.gone(holder.indexLetter);

        // This cursor has its own column layout: 2 name, 3 phone number, 4 photo URI.
        String photoUri = cursor.getString(4);
        String name = cursor.getString(2);
        String phone = cursor.getString(3);

        holder.favoriteIcon.setVisibility(View.GONE);
        holder.text1.setText(name);
        holder.text2.setVisibility(View.VISIBLE);
        holder.text2.setText(phone);

        Uri contactUri = ContactsContract.Contacts.getLookupUri(cursor.getLong(0),
                cursor.getString(1));

        holder.icon.assignContactUri(contactUri);
        if(photoUri!=null) mImageLoader.displayImage(Uri.parse(photoUri),holder.icon);
        else mImageLoader.displayImage(null, holder.icon);

    }
}
