/*
 * Feeds a ListView with one time-ordered chat that interleaves IM message rows from a database
 * Cursor with SIP call log entries. setCursor and setCalls each rebuild callPosition, the list
 * indexes where calls fall. Every position lookup turns a list index either into an index into
 * calls or, by subtracting the calls before it, into a cursor row. The one shared cursor is moved
 * by getItemViewType, getItem, isFirstDate and the bind code, so each read repositions it first. A
 * message's layout and whether it shows its time come from its direction, its neighbour rows,
 * calls beside it and day boundaries.
 */
package ru.bralelix.rtuclient.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.bralelix.rtu.im.db.IMProvider;
import org.bralelix.webrtc.sip.CallDirection;
import org.bralelix.webrtc.sip.SipCallLog;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.common.UIUtils;
import ru.bralelix.rtuclient.common.Utils;
import ru.bralelix.rtuclient.data.gateways.ImLoginGateway;

/***
 * Adapter for the chat list. The way each message is rendered is chosen by
 * {@link ru.bralelix.rtuclient.ui.adapters.ChatAdapter.ViewType}
 */
public class ChatAdapter extends ArrayAdapter<Object> {
    /**
     * getItemViewType returns the ordinals of ViewType, and a ListView needs every returned type
     * to be below this count.
     */
    private static final int LAYOUT_COUNT = ViewType.values().length;

    /**
     * Three formatters, all in getLocale(): time of day for bubbles and calls, a full date from
     * resources for earlier years, and day with month for earlier days of the current year.
     */
    private final SimpleDateFormat sdf;
    private final SimpleDateFormat dateFormat;
    private final SimpleDateFormat dateFormatWithoutYear;
    /**
     * Holds the checked positions shown by the edit-mode checkboxes, and receives performItemClick
     * when a box is toggled.
     */
    private final ListView mListView;
    /**
     * The ordinals double as Android view types; the incoming variants differ in whether the
     * bubble stacks under the previous one and whether the time is shown.
     */
    public enum ViewType {
        OUTGOING,
        INCOMING,
        OUTGOING_STACKED,
        INCOMING_STACKED,
        INCOMING_WITHOUT_TIME,
        INCOMING_STACKED_WITHOUT_TIME,
        DELETED,
        CALL
    }

    /**
     * Missed calls use the danger colour, all other calls the general one.
     */
    private int dangerColor;
    private int generalColor;
    /**
     * Message rows, expected in ascending event_time; while null only calls are listed.
     */
    private Cursor cursor;
    private LayoutInflater inflater;
    private Context context;

    /**
     * The adapter's own copy of the call log, expected in ascending timestamp order for the merge
     * in updateCallPosition.
     */
    private ArrayList<SipCallLog> calls = new ArrayList<SipCallLog>();

    /**
     * One past the newest timestamp among messages and calls, recomputed by updateCallPosition; 0
     * until then.
     */
    private long lastTime = 0L;

    /**
     * notifyDataSetChanged rebinds the visible rows, so the checkboxes appear or vanish at once.
     */
    public void editMode(boolean editMode) {
        mEditMode = editMode;
        notifyDataSetChanged();
    }

    private boolean mEditMode;

    // позиции звонков в списке
    private ArrayList<Integer> callPosition = new ArrayList<Integer>();

    /**
     * Used by isGSM to tell IM logins from phone numbers for the SMS marker.
     */
    private final ImLoginGateway imLoginGateway;

    /**
     * Resource id 0 is passed because getView inflates its own layouts; counts and items come from
     * the overrides below, not from the ArrayAdapter's own list.
     */
    public ChatAdapter(Context context, ListView listView , ImLoginGateway imLoginGateway) {
        super(context, 0);
        this.context = context;
        this.imLoginGateway = imLoginGateway;
        mListView = listView;
        cursor = null;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sdf = new SimpleDateFormat("HH:mm", getLocale());
        dateFormat = new SimpleDateFormat(context.getResources().getString(R.string.date_format), getLocale());
        dateFormatWithoutYear = new SimpleDateFormat("dd MMMM", getLocale());

        dangerColor = context.getResources().getColor(R.color.danger_text_color);
        generalColor = context.getResources().getColor(R.color.general_text_color);
    }

    /**
     * Returns whether the new cursor's last event_time is later than the old one's, and true when
     * either cursor is null or empty. Example: old last 500 and new last 500 give false, new last
     * 600 gives true. The cursor is replaced and call positions rebuilt either way.
     */
    public boolean setCursor(Cursor cursor) {
        boolean changed = true;
        if (this.cursor != null && cursor != null && this.cursor.getCount()>0 && cursor.getCount()>0) {
            this.cursor.moveToLast();
            cursor.moveToLast();
            // The column index is read from the new cursor and used on the old one, so both must
            // share one column layout.
            int columnTime = cursor.getColumnIndex("event_time");
            long newLatest = cursor.getLong(columnTime);
            long oldLatest = this.cursor.getLong(columnTime);
            if (newLatest <= oldLatest) {
                changed = false;
            }
        }
        this.cursor = cursor;
        updateCallPosition();
        return changed;
    }

//  время последнего звонка в списке
    public long getLastCall() {
        long lastTime;
        // The last element is the newest call only while calls stay in ascending order.
        if (calls.isEmpty()) 
            lastTime = 0;
        else
            lastTime = calls.get(calls.size() - 1).getTimestamp();

        return lastTime;
    }

    public void setCalls(List<SipCallLog> list) {
        // The list is copied, so later changes by the caller don't shift the merged positions.
        calls.clear();
        calls.addAll(list);

        updateCallPosition();
    }

    /**
     * Merges two ascending sequences: i is the merged list index and k the next call. A call goes
     * in front of the first row whose event_time is strictly greater, so a call with the same time
     * as a row follows it. Example: rows 10, 20, 30 and calls 15, 35 give callPosition [1, 4],
     * read as row, call, row, row, call.
     */
    private void updateCallPosition() {
        callPosition.clear();
        int i = 0;
        int k = 0;
        long lastCursor = 0;
          if (cursor!=null && cursor.getCount()>0) {
              if (calls.size() > 0) {
                  cursor.moveToFirst();
                  do {
                     long ts = cursor.getLong(cursor.getColumnIndex("event_time"));

                      if (ts > calls.get(k).getTimestamp()) {
                          callPosition.add(i);
                          k++;
                      } else {
                          cursor.moveToNext();
                      }
                      // i advances on both branches because each step places exactly one item, a
                      // row or a call.
                      i++;

                  } while (!cursor.isAfterLast() && k < calls.size());
              }
              // The cursor is left on its last row to read the newest message time; this runs even
              // when there are no calls.
              cursor.moveToLast();
              lastCursor = cursor.getLong(cursor.getColumnIndex("event_time"));
          }

        long lastCall = 0;

          if (calls.size()>0) {
              lastCall = calls.get(calls.size() - 1).getTimestamp();
          }


            // Calls later than every row, or all calls when the cursor is null or empty, are
            // appended after the rows.
            while (k < calls.size()) {
                callPosition.add(i);
                k++;
                i++;
            }

        // Example: newest row 500 and newest call 700 give 701; with no data at all the result is
        // 1.
        lastTime = (lastCursor > lastCall) ? lastCursor+1 : lastCall+1;

        notifyDataSetChanged();
    }

    /** Позиция в calls по индексу списка */
    private int getCallPosition(int position) {
        // Gives -1 for a message position, so callers check callPosition.contains first.
        return callPosition.indexOf(position);
    }


    /** Вернет позицию курсора на основе позиции в списке */
    private int getCursorPosition(int basePosition) {
        // Subtracts the calls placed before basePosition; callPosition is ascending, so the first
        // entry above basePosition ends the count. With [1, 4], position 3 gives 3 - 1 = 2 and
        // position 0 gives 0; past the last call all calls are subtracted.
        for (int i = 0; i<callPosition.size(); i++) {
            if (callPosition.get(i) > basePosition) {
                return basePosition - i;
            }
        }
        return basePosition - callPosition.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Day breaks for this item and the next decide the date header and whether the time is
        // shown.
        boolean isFirstDate = isFirstDate(position);
        boolean nextDateStart = isFirstDate(position + 1);
        View view = convertView;
        // A ListView only hands back a recycled view of the same type, so only fresh views need
        // the layout choice.
        if (view == null) {
           if (getItemViewType(position) == ViewType.CALL.ordinal()) {
               view = newView(parent);
           } else {
               // Repositioned because isFirstDate has just moved the cursor to neighbour rows.
               cursor.moveToPosition(getCursorPosition(position));
               view = newView(cursor, parent, isFirstDate, nextDateStart, callPosition.contains(position-1), callPosition.contains(position + 1));
           }

        }

        if (getItemViewType(position) == ViewType.CALL.ordinal()) {
            view = bindView(view, context, getCallPosition(position), isFirstDate,position);
        } else {
            // Repositioned again since getItemViewType and isFirstDate move the shared cursor.
            cursor.moveToPosition(getCursorPosition(position));
            bindView(view, context, cursor, isFirstDate, nextDateStart, callPosition.contains(position - 1), callPosition.contains(position + 1),position);
        }
        return view;
    }

    /**
     * itemView is set to the list parent, which the checkbox listener passes to performItemClick.
     */
    private View newView(ViewGroup parent) {
        View view;
        final ViewHolder holder = new ViewHolder();
        view = inflater.inflate(R.layout.chat_message_call, parent, false);
        holder.itemView = parent;
        holder.tvMessage = view.findViewById(R.id.tvMessage);
        holder.ivStatus = view.findViewById(R.id.ivStatus);
        holder.tvTime = view.findViewById(R.id.tvTime);
        holder.tvDate = view.findViewById(R.id.tvDate);
        holder.ivRefresh = view.findViewById(R.id.icon_refresh);
        holder.tvSubMessage = view.findViewById(R.id.tvSubMessage);
        holder.messageContainer = view.findViewById(R.id.messageContainer);
        holder.cbEditMode = view.findViewById(R.id.edit_mode_checkbox);
        view.setTag(holder);

        return view;
    }

    /**
     * position indexes calls, while basePosition is the list index used for checked state and item
     * clicks.
     */
    private View bindView(View view, Context context, int position, boolean isFirstDate, int basePosition) {

        final ViewHolder holder=(ViewHolder)view.getTag();

        SipCallLog call = calls.get(position);
        boolean incoming = CallDirection.Incoming.equals(call.getDirection());
        boolean missed = Utils.isMissed(call);

        String text;

        // текст звонка
        if (missed) {
            text = context.getString(R.string.message_missing_call);
        } else if (incoming) {
            text = context.getString(R.string.message_incoming_call);
        } else {
            text = context.getString(R.string.message_outgoing_call);
        }
        holder.tvMessage.setText(text);
        holder.tvMessage.setTextColor(
                missed ?dangerColor :generalColor);
        holder.tvSubMessage.setVisibility(missed ? View.GONE : View.VISIBLE);
        holder.messageContainer.setBackgroundResource(
                incoming ?R.drawable.call_msg_incoming_bg :R.drawable.call_msg_outbound_bg);

        // длительность
        if (!missed) {
            // The duration is split by 60 into two zero-padded fields: 125 gives "02:05". Missed
            // calls skip this since their sub line is hidden.
            String s = context.getString(R.string.message_duration_call) + String.format(Locale.getDefault(),
                    "%02d:%02d",
                    call.getCallDuration() / 60,
                    call.getCallDuration() % 60);

            holder.tvSubMessage.setText(s);
        }


        holder.ivStatus.setImageResource(
                missed ?R.drawable.ic_missed : (incoming ? R.drawable.ic_incoming : R.drawable.ic_outbound));

        // The millisecond timestamp is passed straight in; DateFormat.format accepts a Number in
        // place of a Date.
        holder.tvTime.setText(sdf.format(call.getTimestamp()));

        if (isFirstDate) {
            holder.tvDate.setVisibility(View.VISIBLE);
            holder.tvDate.setText(convertSimpleDayFormat(call.getTimestamp(), context));
        } else {
            holder.tvDate.setVisibility(View.GONE);
        }

        // The listener is cleared before setChecked so restoring state on a recycled view can't
        // fire the previous row's listener. The new listener clicks the item only when box and
        // list disagree, so the list's checked positions stay the record of selection.
        if (mEditMode) {
            holder.cbEditMode.setVisibility(View.VISIBLE);
            holder.cbEditMode.setOnCheckedChangeListener(null);
            holder.cbEditMode.setChecked(mListView.getCheckedItemPositions().get(basePosition));
            holder.cbEditMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked != mListView.getCheckedItemPositions().get(basePosition)) {
                mListView.performItemClick(holder.itemView, basePosition, getItemId(basePosition));
            }

            });
        } else {
            // Cleared so a hidden box on a reused view holds no listener for an old position.
            holder.cbEditMode.setVisibility(View.GONE);
            holder.cbEditMode.setOnCheckedChangeListener(null);
        }

        return view;
    }

    /**
     * The layout follows the computed type; only outgoing layouts look up ivStatus and tvSms,
     * which setStatus and the SMS marker need.
     */
    private View newView(Cursor cursor, ViewGroup parent, boolean isFirstDate, boolean nextDateStart, boolean prevIsCall, boolean nextIsCall) {
        View view = null;
        final ViewHolder holder = new ViewHolder();


        int type0 = getItemViewType(cursor, isFirstDate, nextDateStart, prevIsCall, nextIsCall);
        ViewType type = ViewType.values()[type0];

        switch (type) {
            case INCOMING:
            case INCOMING_WITHOUT_TIME:
            case INCOMING_STACKED_WITHOUT_TIME:
            case INCOMING_STACKED:
                view = inflater.inflate(R.layout.chat_message_incoming, parent, false);
                break;
            case OUTGOING:
            case OUTGOING_STACKED:
                view = inflater.inflate(R.layout.chat_message_outgoing, parent, false);
                holder.ivStatus = view.findViewById(R.id.ivStatus);
                holder.tvSms = view.findViewById(R.id.tvSms);
                break;
            case DELETED:
                view = inflater.inflate(R.layout.chat_message_deleted, parent, false);
                break;
            default: view = inflater.inflate(R.layout.chat_message_outgoing, parent, false);
        }

        // Lookups for views a layout lacks return null, which is why the image and progress views
        // are null-checked here and in bindView.
        holder.tvMessage = view.findViewById(R.id.tvMessage);
        holder.tvTime = view.findViewById(R.id.tvTime);

        holder.messageContainer = view.findViewById(R.id.messageContainer);

        holder.tvDate = view.findViewById(R.id.tvDate);
        holder.ivRefresh = view.findViewById(R.id.icon_refresh);
        holder.ivImage = view.findViewById(R.id.ivImage);

        holder.cbEditMode = view.findViewById(R.id.edit_mode_checkbox);

        if (holder.ivImage != null) {
            // Clips the picture to the view's outline.
            holder.ivImage.setClipToOutline(true);
        }

        // Image and progress start hidden; bindView shows them for file messages only.
        holder.pbFileTransfer = view.findViewById(R.id.pbFileTransfer);
        if (holder.pbFileTransfer != null) {
            UIUtils.gone(holder.pbFileTransfer);
        }
        if (holder.ivImage != null) {
            UIUtils.gone(holder.ivImage);
        }
        view.setTag(holder);

        return view;
    }

    /**
     * The result is after every loaded item even when stored times run ahead of the device clock:
     * lastTime 701 with clock 500 gives 701.
     */
    public long getLastTime() {
        long systemTime = System.currentTimeMillis();
        return lastTime > systemTime ? lastTime : systemTime;
    }

    @Override
    public int getCount() {
        // Every cursor row plus every call, matching the merged positions built by
        // updateCallPosition.
        int cur = cursor != null ? cursor.getCount() : 0;

        return cur + callPosition.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Call positions are checked first; for a message the cursor is moved to its row and its
        // neighbours decide the type.
        if (callPosition.contains(position))
            return ViewType.CALL.ordinal();

        boolean isFirstDate = isFirstDate(position);
        boolean nextDateStart = isFirstDate(position + 1);
        cursor.moveToPosition(getCursorPosition(position));

        return getItemViewType(cursor, isFirstDate, nextDateStart, callPosition.contains(position - 1), callPosition.contains(position + 1));
    }

    @Override
    public Object getItem(int position) {

        // For a message the shared cursor itself is returned, moved to that row, so the caller
        // must read it before anything else moves it.
        if (callPosition.contains(position))
            return calls.get(getCallPosition(position));

        cursor.moveToPosition(getCursorPosition(position));
        return cursor;
    }

    /**
     * Peeks one row back and forward in the cursor, restoring its position, while prevIsCall,
     * nextIsCall and the day flags cover calls and date breaks. A missing neighbour counts as the
     * opposite direction. Three incoming rows on one day with no calls get INCOMING_WITHOUT_TIME,
     * INCOMING_STACKED_WITHOUT_TIME and INCOMING_STACKED, so only the last shows its time.
     */
    private int getItemViewType(Cursor cursor, boolean isFirstDate, boolean nextDateStart, boolean prevIsCall, boolean nextIsCall) {
        boolean isIncoming = isIncoming(cursor);
        boolean prevIsIncoming = !isIncoming;
        boolean nextIsIncoming = !isIncoming;
        boolean isDeleted = isDeleted(cursor);

        if(!cursor.isFirst()){
            cursor.moveToPrevious();
            prevIsIncoming = isIncoming(cursor);
            cursor.moveToNext();
        }
        if(!cursor.isLast()){
            cursor.moveToNext();
            nextIsIncoming = isIncoming(cursor);
            cursor.moveToPrevious();
        }

        int type = ViewType.INCOMING.ordinal();


        // входящее сообщение
        if(isIncoming) {
            // An incoming message shows its time when it ends a run: the next row is outgoing, a
            // call follows, or the next item starts a new day.
            if (!nextIsIncoming || nextIsCall || nextDateStart ) {

                // It stacks under the previous bubble only on the same day, after another incoming
                // row and with no call between.
                if (!isFirstDate && prevIsIncoming && !prevIsCall) {
                    type = ViewType.INCOMING_STACKED.ordinal();
                } else {
                    type = ViewType.INCOMING.ordinal();
                }

            } else {
                if (!isFirstDate && prevIsIncoming && !prevIsCall) {
                    type = ViewType.INCOMING_STACKED_WITHOUT_TIME.ordinal();
                } else {
                    type = ViewType.INCOMING_WITHOUT_TIME.ordinal();
                }
            }
         } else {
            // Stacked when the following item is another outgoing message on the same day, so the
            // last of such a run gets OUTGOING.
            if ( !nextIsCall && !nextIsIncoming && !nextDateStart) {
                type = ViewType.OUTGOING_STACKED.ordinal();
            } else {
                type = ViewType.OUTGOING.ordinal();
            }
        }

        // Deleted rows take the deleted layout whatever their direction.
        return isDeleted ? ViewType.DELETED.ordinal() : type;
    }

    private static boolean isIncoming(Cursor cursor) {
        // Any non-zero value counts as true; the cursor must include this column.
        return cursor.getInt(cursor.getColumnIndex("incoming")) != 0;
    }

    private static boolean isDeleted(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("deleted")) != 0;
    }


    @Override
    public int getViewTypeCount() {
        return LAYOUT_COUNT;
    }

    private void bindView(View view, Context context, Cursor cursor, boolean isFirstDate, boolean nextDateStart, boolean prevIsCall, boolean nextIsCall, int basePosition) {
        final ViewHolder holder=(ViewHolder)view.getTag();

        // Deleted rows return right after flagging the holder, so nothing below is bound for them.
        if (isDeleted(cursor)) {
            holder.isDeleted = true;
            return;
        } else {
            holder.isDeleted = false;
        }

        if (holder.ivRefresh != null) {
            holder.ivRefresh.setVisibility(View.GONE);
        }

        // The old preview is detached from the ImageView before recycle so the view never draws a
        // recycled bitmap, and nulled so it isn't recycled twice.
        if (holder.bitmap != null) {
            if (holder.ivImage != null) {
                holder.ivImage.setImageBitmap(null);
            }
            holder.bitmap.recycle();
            holder.bitmap = null;
        }



        // сообщение-файл показывается картинкой
        if (holder.ivImage != null && cursor.getInt(cursor.getColumnIndex("event_type")) == IMProvider.TYPE_FILE) {
            // File rows swap the text for the image; layouts without ivImage fall to the text
            // branch even for files.
            UIUtils.gone(holder.tvMessage);
            UIUtils.visible(holder.ivImage);

            int completed = cursor.getInt(cursor.getColumnIndex("completed"));

            if (completed != 2) {
                byte[] preview = cursor.getBlob(cursor.getColumnIndex("preview"));
                if (preview != null) {
                    // Kept on the holder so the next bind of this view can recycle it.
                    holder.bitmap = BitmapFactory.decodeByteArray(preview, 0, preview.length);
                }

                // Null without a preview, so no earlier row's image stays in the view.
                holder.ivImage.setImageBitmap(holder.bitmap);

            } else {

                String fileName = cursor.getString(cursor.getColumnIndex("filename"));
                if (fileName != null)
                    ImageLoader.getInstance().displayImage("file://" + fileName, holder.ivImage);
            }

            // Only a completed value of 1 shows the bar, with downloaded as progress and size as
            // maximum: size 2048 and downloaded 512 fill a quarter. The maximum is set only when
            // it changed.
            if (completed == 1) {
                // показывает прогресс
                int size = cursor.getInt(cursor.getColumnIndex("size"));
                int downloaded = cursor.getInt(cursor.getColumnIndex("downloaded"));
                UIUtils.visible(holder.pbFileTransfer);
                holder.pbFileTransfer.setProgress(downloaded);
                if (holder.pbFileTransfer.getMax() != size) holder.pbFileTransfer.setMax(size);
            } else {
                UIUtils.gone(holder.pbFileTransfer);
            }

        } else {
            // Plain text for non-file rows.
            UIUtils.visible(holder.tvMessage);
            UIUtils.gone(holder.ivImage);
            UIUtils.gone(holder.pbFileTransfer);
        }

        holder.id = cursor.getInt(cursor.getColumnIndex("_id"));
        // The text is set even on file rows, where tvMessage stays hidden.
        holder.tvMessage.setText(cursor.getString(cursor.getColumnIndex("message_text")));

        // режим отображения времени зависит от даты и соседних элементов списка
        int type0 = getItemViewType(cursor, isFirstDate, nextDateStart, prevIsCall, nextIsCall);
        // Incoming types only toggle the time; outgoing types also set the SMS marker and let
        // setStatus decide the status icon and the time.
        ViewType type = ViewType.values()[type0];

        Date date = new Date(cursor.getLong(cursor.getColumnIndex("event_time")));
        String remoteID = cursor.getString(cursor.getColumnIndex("remote_id"));
        switch (type){
            case INCOMING:
            case INCOMING_STACKED:
                holder.tvTime.setText(sdf.format(date));
                holder.tvTime.setVisibility(View.VISIBLE);
                break;
            case INCOMING_WITHOUT_TIME:
            case INCOMING_STACKED_WITHOUT_TIME:
                holder.tvTime.setVisibility(View.GONE);
                break;
            case OUTGOING:
            case OUTGOING_STACKED:
                holder.tvTime.setText(sdf.format(date));
                holder.ivStatus.setVisibility(View.INVISIBLE);
                holder.tvSms.setVisibility(isGSM(remoteID) ? View.VISIBLE : View.GONE);
                setStatus(holder,cursor);
                break;
        }

        // Only the first item of a day carries the date header.
        if (isFirstDate) {
            holder.tvDate.setVisibility(View.VISIBLE);
            holder.tvDate.setText(convertSimpleDayFormat(cursor.getLong(cursor.getColumnIndex("event_time")), context));
        } else {
            holder.tvDate.setVisibility(View.GONE);
        }

        if (mEditMode) {
            holder.cbEditMode.setVisibility(View.VISIBLE);
            holder.cbEditMode.setOnCheckedChangeListener(null);
            holder.cbEditMode.setChecked(mListView.getCheckedItemPositions().get(basePosition));
            holder.cbEditMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked != mListView.getCheckedItemPositions().get(basePosition)) {
                mListView.performItemClick(holder.itemView, basePosition, getItemId(basePosition));
            }

         });
        } else {
            holder.cbEditMode.setVisibility(View.GONE);
            holder.cbEditMode.setOnCheckedChangeListener(null);
        }
    }

    /**
     * Truncates to local midnight in place, so two calendars on the same day compare equal.
     */
    private static void resetTime(Calendar toReset) {
        toReset.set(Calendar.HOUR_OF_DAY,0);
        toReset.set(Calendar.MINUTE,0);
        toReset.set(Calendar.SECOND,0);
        toReset.set(Calendar.MILLISECOND,0);
    }

    public boolean isDeleted(View view) {
        // Reads the flag from the last bind of that view; the view must come from this adapter so
        // its tag is a ViewHolder.
        return ((ViewHolder) view.getTag()).isDeleted;
    }

    /**
     * возвращает строку вида:
     * если дата сегодня то Сегодня
     * если вчера то Вчера
     * если дата в текущем году то формат "dd MMMM"
     * если раньше то формат, указанный в ресурсах
     * */
    private String convertSimpleDayFormat(long time, Context context){
        // The checks go from the newest bound down with strict greater-than, so exactly midnight
        // falls into the earlier bucket. On 1 January a message from 31 December still reads as
        // yesterday, because that check comes before the year check.
        Calendar today = Calendar.getInstance();
        resetTime(today);

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        resetTime(yesterday);

        Calendar firstDayOfCurrentYear = Calendar.getInstance();
        firstDayOfCurrentYear.set(Calendar.DAY_OF_YEAR, 1);
        resetTime(firstDayOfCurrentYear);

        if(time > today.getTimeInMillis()){ // сегодня
            return context.getResources().getString(R.string.today);
        } else if (time > yesterday.getTimeInMillis()){ // вчера
            return context.getResources().getString(R.string.yesterday);
        } else if (time > firstDayOfCurrentYear.getTimeInMillis()){
            return dateFormatWithoutYear.format(time);
        } else {
            return dateFormat.format(time);
        }
    }

    /**
     * переданое сообщение первое за день т.е. самое раннее в этот день или нет?
     * */
    private boolean isFirstDate(int position){

        // Position 0 always opens a day, and getCount, one past the end, counts as a break so the
        // last item closes its day.
        if(position==0 || position==this.getCount()){
            return true;
        }

        // The item's day and the previous item's day come from a call timestamp or a row's
        // event_time; both are truncated and compared. The cursor is moved as a side effect.
        Calendar first = Calendar.getInstance();

        if (callPosition.contains(position)) {
            first.setTime(new Date(calls.get(getCallPosition(position)).getTimestamp()));
        } else {
            cursor.moveToPosition(getCursorPosition(position));
            first.setTime(new Date(cursor.getLong(cursor.getColumnIndex("event_time"))));
        }


        Calendar second = Calendar.getInstance();;

        if (callPosition.contains(position - 1)) {
            second.setTime(new Date(calls.get(getCallPosition(position - 1)).getTimestamp()));
        } else {
            cursor.moveToPosition(getCursorPosition(position - 1));
            second.setTime(new Date(cursor.getLong(cursor.getColumnIndex("event_time"))));
        }

        resetTime(first);
        resetTime(second);

        return !first.equals(second);
    }

    /**
     * One holder per inflated view caches its child lookups; fields for views a layout lacks stay
     * null.
     */
    private static class ViewHolder{
        TextView tvMessage;
        TextView tvSubMessage;
        TextView tvTime;
        ImageView ivStatus;
        TextView tvSms;
        TextView tvDate;
        ImageView ivRefresh;
        int id;
        boolean isDeleted = false;
        /**
         * Decoded preview owned by this holder and recycled on its next bind.
         */
        Bitmap bitmap;
        ProgressBar pbFileTransfer;
        ImageView ivImage;
        ViewGroup messageContainer;

        ViewGroup itemView;
        CheckBox cbEditMode;
    }

    private void setStatus(ViewHolder holder, Cursor cursor){
        // An event_id of 0 ends with the status icon and the time hidden. Otherwise a non-zero
        // is_new shows ic_read and a zero is_new shows ic_sent, both with the time visible;
        // ivRefresh is hidden in each case.
        if(cursor.getInt(cursor.getColumnIndex("event_id"))==0){
            holder.ivStatus.setVisibility(View.VISIBLE);
            holder.ivStatus.setImageResource(R.drawable.ic_sending);
            holder.tvTime.setVisibility(View.GONE);
            holder.ivRefresh.setVisibility(View.GONE);
            holder.ivStatus.setVisibility(View.GONE);
        }
        if(cursor.getInt(cursor.getColumnIndex("is_new"))!=0 && cursor.getInt(cursor.getColumnIndex("event_id"))!=0){
            holder.ivStatus.setVisibility(View.GONE);
            holder.tvTime.setVisibility(View.VISIBLE);
            holder.ivStatus.setVisibility(View.VISIBLE);
            holder.ivStatus.setImageResource(R.drawable.ic_read);
            if(holder.ivRefresh!=null)holder.ivRefresh.setVisibility(View.GONE);
        } else if(cursor.getInt(cursor.getColumnIndex("is_new"))==0 && cursor.getInt(cursor.getColumnIndex("event_id"))!=0){
            holder.ivStatus.setVisibility(View.VISIBLE);
            holder.ivStatus.setVisibility(View.VISIBLE);
            holder.ivStatus.setImageResource(R.drawable.ic_sent);
            holder.tvTime.setVisibility(View.VISIBLE);
            if(holder.ivRefresh!=null)holder.ivRefresh.setVisibility(View.GONE);
        } else {
            holder.tvTime.setVisibility(View.GONE);
        }
    }

    /**
     * номер считается телефонным (СМС), если он не является ИМ-логином
     * */
    private boolean isGSM(String number) {
        return !imLoginGateway.isImLogin(number);
    }
    private static Locale getLocale() {
        // Only Russian, English and Spanish keep the device locale; any other language formats
        // with Locale.US, so month names appear in English there.
        String lang = Locale.getDefault().getLanguage();
        if(lang.equals("ru") || lang.equals("en") || lang.equals("es")) {
            return Locale.getDefault();
        } else {
            return Locale.US;
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the list position, so it shifts when an item is inserted before it; the
        // checkbox passes it to performItemClick.
        return position;
    }
}
