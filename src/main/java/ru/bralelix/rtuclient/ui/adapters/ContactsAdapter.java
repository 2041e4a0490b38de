/*
 * Shows a cursor of device contacts in a RecyclerView, with optional section letters, search-term
 * highlighting, a selected-row background and swipe buttons for call and video call. An inner
 * androidx CursorAdapter holds the cursor and builds and binds each row. onCreateViewHolder and
 * onBindViewHolder move that cursor to the requested position and delegate to it. Data must be
 * changed through swapCursor, because it rebuilds the two section maps from the new cursor before
 * handing the cursor over. Thumbnails are loaded through a ListImageLoader whose processBitmap
 * reads each photo URI with the fragment's content resolver.
 */
package ru.bralelix.rtuclient.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.common.ListImageLoader;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.common.UIUtils;
import ru.bralelix.rtuclient.common.Utils;
import ru.bralelix.rtuclient.ui.ContactsSelectorFragment.ContactsQuery;
import ru.bralelix.rtuclient.ui.adapters.swipe.SwipeButton;
import ru.bralelix.rtuclient.ui.adapters.swipe.SwipeController;
import ru.bralelix.rtuclient.ui.adapters.swipe.SwipeViewHolder;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> implements SectionIndexer {
    private static final String TAG = ContactsAdapter.class.getSimpleName();
    /**
     * Owns the current cursor. Every row read and the item count go through it.
     */
    private final CursorAdapter mCursorAdapter;
    private final TextAppearanceSpan highlightTextSpan;
    /**
     * Package-visible so that the dialer subclass binds its thumbnails with the same loader and
     * placeholder.
     */
    ListImageLoader mImageLoader;

    /**
     * Maps a row position to its section index, and a section index to the first row of that
     * section. Both are filled only by updateIndexes and are read by bindView and the
     * SectionIndexer methods.
     */
    SparseIntArray positionToSection = new SparseIntArray();
    SparseIntArray sectionToPosition = new SparseIntArray();
    /**
     * Section labels in order. A label can repeat when rows with the same letter are not adjacent
     * in the cursor.
     */
    String[] mIndexSections;
    boolean mShowIndexes = true;

    private final LayoutInflater mInflater;
    private final Fragment parentFragment;
    private final Context mContext;
    private AdapterView.OnItemClickListener itemClickListener;
    private String mSearchTerm;
    private ContactsSwipeButtonsListener swipeButtonsListener;
    private boolean mIsSupportFavoriteContacts = false;
    /**
     * Position of the highlighted row, or -1 when no row is highlighted.
     */
    private int mSelected = -1;

    public ContactsAdapter(Fragment parentFragment, Context context, AdapterView.OnItemClickListener listener) {
        this.parentFragment = parentFragment;
        this.itemClickListener = listener;
        // The inner adapter starts with no cursor. Its newView and bindView only forward to this
        // class, so a subclass override of bindView is what actually binds the rows.
        mCursorAdapter = new CursorAdapter(context, null, true) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return ContactsAdapter.this.newView(parent);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                ContactsAdapter.this.bindView(view, cursor);
            }
        };
        mInflater = LayoutInflater.from(context);
        mContext = context;
        highlightTextSpan = new TextAppearanceSpan(parentFragment.getActivity(), R.style.searchTextHighlight);

        // The drawable passed here is the placeholder picture. processBitmap treats its data as a
        // content Uri.
        mImageLoader = new ListImageLoader(parentFragment.getActivity(),
                parentFragment.getResources().getDrawable(R.drawable.ic_contact_picture_holo_light,null)) {
            @Override
            protected Bitmap processBitmap(Object data) {
                return loadContactPhotoThumbnail((Uri) data);
            }
        };
    }

    /**
     * This changes only how rows are drawn. The section maps are built in updateIndexes, which
     * runs from swapCursor, so section lookups follow the new setting only after the next cursor
     * is swapped in.
     */
    public void showIndexes(boolean visible){
        mShowIndexes = visible;
        notifyDataSetChanged();
    }

    public void setSwipeButtonsListener(ContactsSwipeButtonsListener swipeButtonsListener){
        this.swipeButtonsListener = swipeButtonsListener;
    }

    // Loading photo
    private Bitmap loadContactPhotoThumbnail(Uri uri) {
        // Returns null when the fragment is detached, because then there is no activity to get a
        // content resolver from.
        if (!parentFragment.isAdded() || parentFragment.getActivity() == null) {
            return null;
        }

        // Retrieves an input stream from the photo
        try {
            return ListImageLoader.decodeSampledBitmapFromDescriptor(
                    parentFragment.getActivity().getContentResolver().openInputStream(uri)
            );
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Case-insensitive search, character by character. Returns -1 when no term is set or the name
     * does not contain it. Example: name "Anna" with term "NN" gives 1.
     */
    private int indexOfSearchQuery(String displayName) {
        if (!TextUtils.isEmpty(mSearchTerm)) {
            // Compared on the original name, so the offset and term length fit its characters.
            for (int i = 0; i + mSearchTerm.length() <= displayName.length(); i++) {
                if (displayName.regionMatches(true, i, mSearchTerm, 0, mSearchTerm.length())) {
                    return i;
                }
            }
        }
        return -1;
    }

    private View newView(ViewGroup parent) {
        return mInflater.inflate(R.layout.item_contacts_contact, parent, false);
    }

    /**
     * Expects the cursor to be already moved to this row by onBindViewHolder, and the holder to be
     * stored in the view's tag by the ViewHolder constructor.
     */
    protected void bindView(View itemView, Cursor cursor) {

        final ViewHolder holder = (ViewHolder) itemView.getTag();
        int pos = cursor.getPosition();

        if (holder instanceof SwipeViewHolder) {
            holder.setViewModel(pos);
        }

        // The row at mSelected gets the checked background. Every other row is reset to the normal
        // one, which matters because views are recycled.
        if (pos == mSelected)
            holder.itemView.setBackgroundResource(R.color.im_message_checked_bg);
        else
            holder.itemView.setBackgroundResource(R.color.application_bg);

        // The letter shows only on the first row of its section. Example: rows 0-2 start with "A"
        // and row 3 with "B", so sectionToPosition is {0:0, 1:3}. Rows 0 and 3 show a letter and
        // rows 1-2 hide it. A row without an entry in positionToSection shows no letter.
        if( mShowIndexes && positionToSection.indexOfKey(pos) >= 0
                && sectionToPosition.get(positionToSection.get(pos)) == pos) {
            UIUtils.visible(holder.indexLetter);
            holder.indexLetter.setText(mIndexSections[positionToSection.get(pos)]);
        }
        else
            UIUtils.gone(holder.indexLetter);

        // The columns follow ContactsSelectorFragment.ContactsQuery. updateIndexes reads SORT_KEY for
        // the section letters.
        String photoUri = cursor.getString(ContactsQuery.PHOTO_THUMBNAIL_DATA);
        String name = cursor.getString(ContactsQuery.DISPLAY_NAME);
        boolean favourite = false;
        // A null or non-numeric STARRED value makes parsing throw, and the empty catch leaves
        // favourite false.
        try {
            int favouriteInt = Integer.parseInt(cursor.getString(ContactsQuery.STARRED));
            favourite = Utils.getBoolFromInt(favouriteInt);
        }catch (Exception e){}

        int startIndex = indexOfSearchQuery(name);
        // The star shows only when the contact is starred and favourites were turned on with
        // setFavoritesSupported.
        if(favourite && mIsSupportFavoriteContacts)
            holder.favoriteIcon.setVisibility(View.VISIBLE);
        else holder.favoriteIcon.setVisibility(View.GONE);

        // When there is no match, text2 is shown only while a search term is active. When there is
        // a match, text2 is hidden.
        if (startIndex == -1) {
            holder.text1.setText(name);
            if (TextUtils.isEmpty(mSearchTerm)) {
                holder.text2.setVisibility(View.GONE);
            } else {
                holder.text2.setVisibility(View.VISIBLE);
            }
        } else {
            final SpannableString highlightedName = new SpannableString(name);
            // The span length is the term length, taken at the offset found in the name itself.
            // Example: "Anna" with term "nn" highlights characters 1 to 3.
            highlightedName.setSpan(highlightTextSpan, startIndex, startIndex + mSearchTerm.length(), 0);

            holder.text1.setText(highlightedName);
            holder.text2.setVisibility(View.GONE);
        }

        // The lookup URI combines the row id with the lookup key, and the badge is bound to that
        // contact.
        Uri contactUri = ContactsContract.Contacts.getLookupUri(cursor.getLong(ContactsQuery.ID),
                cursor.getString(ContactsQuery.LOOKUP_KEY));

        holder.icon.assignContactUri(contactUri);
        if(photoUri!=null) mImageLoader.displayImage(Uri.parse(photoUri),holder.icon);
        else mImageLoader.displayImage(null, holder.icon);

    }

    /**
     * One listener is shared by all rows. It reads the holder from the clicked view's tag and
     * reports the holder's current absolute position, passing null as the AdapterView.
     */
    private final View.OnClickListener viewClickListener = v -> {
        if(itemClickListener!=null){
            ViewHolder holder = (ViewHolder) v.getTag();
            itemClickListener.onItemClick(null,holder.itemView, holder.getAbsoluteAdapterPosition(), holder.getItemId());
        }
    };


    /**
     * Indexes are built from the new cursor before the swap. updateIndexes moves the cursor while
     * it scans, which causes no trouble because onBindViewHolder positions the cursor again for
     * every row.
     */
    public void swapCursor(Cursor cursor) {
        updateIndexes(cursor);
        mCursorAdapter.swapCursor(cursor);
        notifyDataSetChanged();
    }

    private void updateIndexes(Cursor cursor){

        positionToSection.clear();
        sectionToPosition.clear();
        // When indexes are off or there is no cursor, both maps stay empty and there are no
        // section labels.
        if( mShowIndexes && cursor != null) {
            String lastLabel = "";
            List<String> labels = new ArrayList<>();
            int count = cursor.getCount();
            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);
                String name = cursor.getString(ContactsQuery.SORT_KEY);
                // A row with a null sort key gets no entry in positionToSection and does not start
                // or end a section.
                if(name!=null) {
                    // The label is the first character of the sort key, uppercased in the default
                    // locale. Any character that is not a letter, such as a digit, becomes "#".
                    String label = name.substring(0, 1).toUpperCase(Locale.getDefault());
                    if (!Character.isAlphabetic(label.charAt(0))) label = "#";
                    // Only a change from the previous label opens a section. Example: sort keys
                    // "ann", "Bob", "bill", "3m" give labels A, B, #, sectionToPosition {0:0, 1:1,
                    // 2:3} and positionToSection {0:0, 1:1, 2:1, 3:2}.
                    if (!lastLabel.equals(label)) {
                        sectionToPosition.put(labels.size(), i);
                        labels.add(label);
                        lastLabel = label;
                    }
                    positionToSection.put(i, labels.size() - 1);
                }
            }
            mIndexSections = labels.toArray(new String[0]);
        } else {
            mIndexSections = new String[0];
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The inner newView only inflates the row layout here. The click listener is added
        // afterwards, and the ViewHolder constructor tags the view with the holder.
        View view = mCursorAdapter.newView(mContext,mCursorAdapter.getCursor(),parent);
        view.setOnClickListener(viewClickListener);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // The shared cursor is positioned before binding, because bindView reads the current row.
        // This requires a cursor to be set.
        mCursorAdapter.getCursor().moveToPosition(position);
        mCursorAdapter.bindView(holder.itemView,mContext,mCursorAdapter.getCursor());

    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // Each attach creates a new swipe controller and touch helper for that RecyclerView.
        SwipeController swipeController = new SwipeController(recyclerView);
        ItemTouchHelper touchHelper = new ItemTouchHelper(swipeController);
        touchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        // CursorAdapter reports 0 while no valid cursor is set.
        int i =  mCursorAdapter.getCount();
        RtuLog.d(TAG,"ContactsAdapter.getCount() ="+i);
        return i;
    }

    @Override
    public Object[] getSections()
    {
        return mIndexSections;
    }

    @Override
    public int getPositionForSection(int section)
    {
        // Returns 0 when there are no sections. A section index missing from the map also reads as
        // 0, which is SparseIntArray's default.
        if(sectionToPosition.size()==0) return 0;
        return sectionToPosition.get(section);
    }

    @Override
    public int getSectionForPosition(int position)
    {
        // Rows with no entry, such as rows with a null sort key, also read as section 0.
        if(positionToSection.size()==0) return 0;
        return positionToSection.get(position);
    }

    public Cursor getCursor(){
        return mCursorAdapter.getCursor();
    }

    /**
     * Does not refresh the list. The new term takes effect on the next bind.
     */
    public void setSearchTerm(String mSearchTerm) {
        this.mSearchTerm = mSearchTerm;
    }

    public void setFavoritesSupported(boolean supported){
        mIsSupportFavoriteContacts = supported;
        notifyDataSetChanged();
    }

    /**
     * Redraws only the previously selected row, if there was one, and the newly selected row.
     */
    public void setSelected(int pos){
        final int prevSelected = mSelected;
        mSelected = pos;
        if(prevSelected != -1) notifyItemChanged(prevSelected);
        notifyItemChanged(mSelected);
    }


    /**
     * Tags its root view with itself so that bindView and the click listener can find it.
     * getViewModel returns the holder's current absolute adapter position, so swipe callbacks
     * report the row as it is at tap time, and setViewModel stores nothing.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements SwipeViewHolder<Integer>  {

        TextView text1, text2;
        ImageView favoriteIcon;
        TextView indexLetter;
        QuickContactBadge icon;

        private final SwipeButton[] swipeButtons;
        private final int buttonHeight = (int) mContext.getResources().getDimension(R.dimen.recycler_item_height);

        ViewHolder(View view) {
            super(view);

            // Each row gets two swipe buttons, call first and then video call, each sized by
            // buttonHeight. A tap forwards the row position to swipeButtonsListener when one is
            // set. requireNonNull makes a missing drawable fail while the holder is being built.
            swipeButtons = new SwipeButton[] {new ContactsSwipeButton(buttonHeight, Objects.requireNonNull(ContextCompat.getDrawable(mContext, R.drawable.ic_call_white_large)),
                    ContextCompat.getColor(mContext, R.color.dialpad_button_call_bg),
                    (swipeButton) -> {
                        if(swipeButtonsListener !=null){
                            swipeButtonsListener.onCallButton(getViewModel());
                        }
                        return Unit.INSTANCE;
                    }),
                    new ContactsSwipeButton(buttonHeight, Objects.requireNonNull(ContextCompat.getDrawable(mContext, R.drawable.ic_video_white_large)),
                            ContextCompat.getColor(mContext, R.color.dialpad_button_video_call_bg),
                            (swipeButton -> {
                                if(swipeButtonsListener !=null){
                                    swipeButtonsListener.onVideoCallButton(getViewModel());
                                }
                                return Unit.INSTANCE;
                            }))};

            text1 = view.findViewById(android.R.id.text1);
            text2 = view.findViewById(android.R.id.text2);
            text1.setEllipsize(TextUtils.TruncateAt.END);
            text2.setEllipsize(TextUtils.TruncateAt.END);
            icon = view.findViewById(android.R.id.icon);
            favoriteIcon = view.findViewById(R.id.favoriteIcon);
            indexLetter = view.findViewById(R.id.index_letter);

            view.setTag(this);
        }

        @Override
        public Integer getViewModel() {
            return getAbsoluteAdapterPosition();
        }

        @Override
        public void setViewModel(Integer pos) {
        }

        @Override
        public SwipeButton[] getSwipeButtons() {
            return swipeButtons;
        }
    }

    /**
     * Draws each swipe button as a square of side buttonHeight, anchored at the bottom right of
     * the rect it is given.
     */
    private static class ContactsSwipeButton extends SwipeButton {
        private final int buttonHeight;
        public ContactsSwipeButton(int buttonHeight, @NonNull Drawable drawable, int color, @NonNull Function1<? super SwipeButton, Unit> onClick) {
            super(drawable, color, onClick);
            this.buttonHeight = buttonHeight;
        }

        @Override
        public void onDraw(Canvas canvas, Rect rect) {
            // Example: a rect 120 high whose right edge is at 500, buttonHeight 100 and a canvas
            // 1080 wide. arg is 20, right moves to 520 because 500 < 980, then top becomes bottom
            // - 100 and left becomes 420.
            int arg = rect.height() - buttonHeight;

            // A rect whose right edge is already within buttonHeight of the canvas's right edge is
            // not shifted.
            if (rect.right < canvas.getWidth() - buttonHeight)
                rect.right += arg;

            rect.top = rect.bottom - buttonHeight;
            rect.left = rect.right - buttonHeight;

            super.onDraw(canvas, rect);
        }
    }

    /**
     * Both methods receive the adapter position of the swiped row.
     */
    public interface ContactsSwipeButtonsListener{
        void onCallButton(int position);
        void onVideoCallButton(int position);
    }

}
