/*
 * Lists a contact's detail rows in a ListView, with phone entries first and company entries after
 * them, addressed by one combined position. Phone rows get a call button, plus a video button when
 * available, a chat button depending on the account, and an optional CDR line. The CDR lines are
 * kept in a parallel list that setPhones resets and setCdrForItem fills. Company rows show only
 * their value, with a header on the first one. Chat availability and the chat icon arrive through
 * asynchronous gateway callbacks, so each callback checks the chat button's tag to confirm the row
 * still shows the same entry.
 */
package ru.bralelix.rtuclient.ui.adapters;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.common.Utils;
import ru.bralelix.rtuclient.core.CallManager;
import ru.bralelix.rtuclient.data.gateways.ImLoginGateway;
import ru.bralelix.rtuclient.data.gateways.RtuAccountGateway;
import ru.bralelix.rtuclient.model.AndroidContactOperations;
import ru.bralelix.rtuclient.model.RtuAccount;
import ru.bralelix.rtuclient.ui.ChatActivity;
import ru.bralelix.rtuclient.ui.ContactDetailFragment;

public class PhonesAdapter extends BaseAdapter {

    /**
     * Phone entries occupy adapter positions 0 to phones.size() - 1.
     */
    private List<Entry> phones;
    /**
     * Parallel to phones, with one slot per phone and null meaning no CDR line. Stays null until
     * setPhones is called.
     */
    private List<Entry> cdrs;
    /**
     * Company entries follow the phones in the combined position space.
     */
    private List<Entry> companies;
    private final ContactDetailFragment contactDetailFragment;
    private final CallManager callManager;
    private final ImLoginGateway imLoginGateway;
    private final RtuAccountGateway rtuAccountGateway;

    public PhonesAdapter(final ContactDetailFragment contactDetailFragment, final CallManager callManager, ImLoginGateway imLoginGateway, RtuAccountGateway accountGateway) {
        this.contactDetailFragment = contactDetailFragment;
        this.callManager = callManager;
        this.imLoginGateway = imLoginGateway;
        rtuAccountGateway = accountGateway;
        phones = new ArrayList<>();
        companies = new ArrayList<>();
    }

    /**
     * A null list is ignored. The CDR list is rebuilt to the same size as phones and filled with
     * nulls, so earlier CDR texts are dropped. addAll followed by fill is how the list gets that
     * size.
     */
    public void setPhones(List<Entry> phones) {
        if (phones != null) {
            notifyDataSetInvalidated();
            this.phones = phones;
            cdrs = new ArrayList<>(phones.size());
            cdrs.addAll(phones);
            Collections.fill(cdrs, null);
            notifyDataSetChanged();
        }
    }

    /**
     * Ignored before setPhones or for a position outside the phones list. A null cdr clears the
     * line. Otherwise the text is wrapped in an Entry that uses it as both header and value.
     */
    public void setCdrForItem(int position, String cdr) {
        if(cdrs==null || position < 0 || position >= cdrs.size()) return;
        notifyDataSetInvalidated();
        Entry newEntry = cdr == null ? null : new Entry(cdr, cdr);
        cdrs.set(position,newEntry);
        notifyDataSetChanged();
    }

    public void setCompanies(List<Entry> companies) {
        if (companies != null) {
            notifyDataSetInvalidated();
            this.companies = companies;
            notifyDataSetChanged();
        }
    }

    public int getCount() {
        return phones.size() + companies.size();
    }

    /**
     * Walks the lists in order, subtracting each list's size. Example: with 2 phones and 3
     * companies, position 3 gives companies[1], and position 5 or higher gives null.
     */
    public Object getItem(int position) {
        int count = position;
        List<Entry>[] listsToIterate = new List[]{phones, companies};
        for (List<Entry> list : listsToIterate) {
            if (count < list.size()) {
                return list.get(count);
            }
            count -= list.size();
        }
        return null;
    }

    public long getItemId(int position) {
        return position;
    }



    public View getView(int position, View convertView, ViewGroup parent) {
        final Entry entry;
        // Row views are inflated once and then reused. The holder caches the child views in the
        // row's tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(contactDetailFragment.getActivity()).inflate(R.layout.contact_details_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.header = convertView.findViewById(R.id.contact_detail_header);
            holder.value = convertView.findViewById(R.id.contact_detail_label);
            holder.cdr = convertView.findViewById(R.id.contact_cdr_item);
            holder.btChat = convertView.findViewById(R.id.contact_details_chat);
            holder.btCall = convertView.findViewById(R.id.contact_details_call);
            holder.btVideo = convertView.findViewById(R.id.contact_details_video);
            convertView.setTag(holder);
        }
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        entry = (Entry) getItem(position);
        // Tagging the chat button with the current entry lets the asynchronous callbacks below
        // tell whether the row was rebound meanwhile.
        holder.btChat.setTag(entry);
        // Phone rows never show the header. prepareView decides whether company rows show it.
        holder.header.setVisibility(View.GONE);

        holder.header.setText(entry.header);
        holder.value.setText(entry.value);
        holder.cdr.setVisibility(View.GONE);
        if (position < phones.size()) {
            // The CDR line shows only when setCdrForItem has stored text for this phone.
            if(cdrs.get(position)!=null){
                holder.cdr.setVisibility(View.VISIBLE);
                holder.cdr.setText(cdrs.get(position).value);
            }
            // The chat button depends on the account. It is hidden when instant messaging is
            // unavailable or the account lookup fails. Otherwise it is shown, and setPhoneImage
            // sets its icon.
            rtuAccountGateway.getAccount(new RtuAccountGateway.OnReadyListener() {
                @Override
                public void onSuccess(RtuAccount acc) {
                    // Dropped when the button now carries a different entry.
                    if (holder.btChat.getTag() != entry) return;
                    if(!acc.isInstantMessagingAvailable()){
                        holder.btChat.setVisibility(View.GONE);
                        return;
                    }

                    holder.btChat.setVisibility(View.VISIBLE);
                    setPhoneImage(holder.btChat,entry.value);
                    holder.btChat.setOnClickListener(v -> {
                        // Chat opens only when the fragment has a contact lookup key. The extras
                        // carry the name, the key, the parsed IM number and the photo URI when one
                        // is found, and then the detail activity is finished.
                        if(contactDetailFragment.mLookup!=null){
                            Intent intent = new Intent(contactDetailFragment.getActivity(), ChatActivity.class);
                            intent.putExtra("EXTRA_NAME",contactDetailFragment.mContactName.getText());
                            intent.putExtra("EXTRA_KEY",contactDetailFragment.mLookup);
                            intent.putExtra("EXTRA_PHONE", Utils.parseImNumber(entry.value) );
                            Uri photoUri = AndroidContactOperations.findImageUriForContactByNumber(contactDetailFragment.mContext,entry.value);
                            if(photoUri!=null) intent.putExtra("EXTRA_PHOTO_THUMBNAIL",photoUri.toString());
                            contactDetailFragment.startActivity(intent);
                            contactDetailFragment.getActivity().finish();
                        }
                    });
                }

                @Override
                public void onError(Exception error) {
                    if (holder.btChat.getTag() != entry) return;
                    holder.btChat.setVisibility(View.GONE);

                }
            });


            holder.btCall.setVisibility(View.VISIBLE);
            // Call and video both start an outgoing call to this number, with the last flag
            // choosing video, and then close the detail activity.
            holder.btCall.setOnClickListener(v -> {
                callManager.startOutgoingCall(entry.value, true, false);
                contactDetailFragment.getActivity().finish();
            });

            // Video is offered only when the call manager reports it available. Otherwise the
            // button is hidden, so a recycled row does not keep showing it.
            if(callManager.videoAvailable()){
                holder.btVideo.setVisibility(View.VISIBLE);
                holder.btVideo.setOnClickListener(v -> {
                    callManager.startOutgoingCall(entry.value, true, true);
                    contactDetailFragment.getActivity().finish();
                });
            } else {
                holder.btVideo.setVisibility(View.GONE);
            }
            return convertView;
        }
        // Company rows are numbered from 0 once the phone count is removed.
        position -= phones.size();



        // Only companies remain after phones, so the loop covers one list. prepareView gets the
        // index within that list, which puts the header on the first company.
        List<Entry>[] listsToIterate = new List[]{companies};
        for (List<Entry> list : listsToIterate) {
            if (position < list.size()) {
                prepareView(position, holder, entry);
                return convertView;
            }
            position -= list.size();
        }
        return null;
    }

    /**
     * Sets the chat icon from the IM login lookup for this phone.
     */
    private void setPhoneImage(ImageButton view, String phone){
        imLoginGateway.getIMLogin(phone,
                new ImLoginGateway.OnReadyListener() {
                    @Override
                    public void onSuccess(String imNumber, String isPaid) {
                        // The row may have been rebound to another entry while the login was fetched.
                        if (!(view.getTag() instanceof Entry) || !phone.equals(((Entry) view.getTag()).value)) return;
                        // A null isPaid selects ic_chat_paid, and any other value selects ic_chat.
                        int id = isPaid == null? R.drawable.ic_chat_paid : R.drawable.ic_chat;
                        view.setImageResource(id);
                    }
                    @Override
                    public void onError() {
                        // On error it retries every 3 seconds through the fragment's handler,
                        // until a lookup succeeds or the fragment no longer has an activity.
                        contactDetailFragment.mHandler.postDelayed(() -> {
                            if (contactDetailFragment.getActivity() == null) return;
                            setPhoneImage(view, phone);
                        },3000);
                    }
                });
    }

    /**
     * Shows the header only on the first company row. It hides all three action buttons, which a
     * recycled phone row may have left visible.
     */
    private void prepareView(int position, ViewHolder holder, Entry entry) {
        if (position == 0) {
            holder.header.setVisibility(View.VISIBLE);
            holder.header.setText(entry.header);
        } else {
            holder.header.setVisibility(View.GONE);
        }
        holder.value.setText(entry.value);
        holder.btChat.setVisibility(View.GONE);
        holder.btCall.setVisibility(View.GONE);
        holder.btVideo.setVisibility(View.GONE);
    }

    /**
     * One detail row: header is the label shown above the value. isPhoneEntry is false when the
     * two-argument constructor is used.
     */
    public static class Entry {
        String header;
        public String value;
        public boolean isPhoneEntry;

        public Entry(String header, String value) {
            this(header, value, false);
        }

        public Entry(String header, String value, boolean isPhoneEntry) {
            this.header = header;
            this.value = value;
            this.isPhoneEntry = isPhoneEntry;
        }
    }

    private class ViewHolder {
        TextView header;
        TextView value;
        TextView cdr;
        ImageButton btChat;
        ImageButton btCall;
        ImageButton btVideo;
    }

}
