/*
 * Holds one voicemail message: guid, folder, sender, duration and date. equals compares all five
 * fields, and hashCode returns a value cached whenever fields are set. After construction, fields
 * change only through fillFrom, which also copies the source's cached hash so that hashCode stays
 * consistent with equals. The String constructor parses the date with a fixed pattern, and
 * COMPARATOR orders messages by date with undated ones first.
 */
package ru.bralelix.rtuclient.model;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.zip.CRC32;

import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.common.Utils;

public class RtuVoicemailMessageInfo {
	
	/**
	 * A message counts as unread only when its folder equals this value exactly, case included.
	 */
	private static final String UNREAD = "Unread";
	private static final String DATE_FMT = "yyyy.MM.dd HH:mm:ss";

	private String mGuid;
	private String mFolder;
	private String mSender;
	private int mDuration;
	private Date mDate;
	
	private int mHashCode;


	/**
	 * Delegates with a null date, then parses the text and recomputes the hash. If parsing fails,
	 * the error is logged, mDate stays null and the message is still built.
	 */
	public RtuVoicemailMessageInfo(
			String guid, String folder,
			String sender, int duration,
			String date) {
		this(guid, folder, sender, duration, (Date) null);
		if (date != null) {
			SimpleDateFormat fmt = new SimpleDateFormat(DATE_FMT);
			try {
				mDate = fmt.parse(date);
			} catch (Exception e) {
				RtuLog.e("Date parsing failed", e);
			}
			recalcHashCode();
		}
	}

	public RtuVoicemailMessageInfo(
			String guid, String folder,
			String sender, int duration,
			Date date) {
		mGuid = guid;
		mFolder = folder;
		mSender = sender;
		mDuration = duration;
		mDate = date;
		recalcHashCode();
	}

	public boolean isUnread() {
		return UNREAD.equals(mFolder);
	}

	public String getGuid() {
		return mGuid;
	}

	public String getFolder() {
		return mFolder;
	}

	public String getSender() {
		return mSender;
	}

	public int getDuration() {
		return mDuration;
	}

	public Date getDate() {
		return mDate;
	}
	
	/**
	 * Copies every field from source, hash included, and returns the negated comparison taken
	 * before the copy, so it reflects the values held beforehand. A null source copies nothing.
	 */
	public boolean fillFrom(RtuVoicemailMessageInfo source) {
		boolean result = !Utils.equalsWithNulls(this, source);
		if (source != null) {
			mGuid = source.mGuid;
			mFolder = source.mFolder;
			mSender = source.mSender;
			mDuration = source.mDuration;
			mDate = source.mDate;
			mHashCode = source.mHashCode;
		}
		return result;
	}

	/**
	 * Matches on guid alone. Two null guids count as equal, and a single null does not.
	 */
	public boolean equalsByGuid(RtuVoicemailMessageInfo message) {
		if (message == null) {
			return false;
		}
		if (mGuid == null && message.mGuid == null) {
			return true;
		}
		if (mGuid == null || message.mGuid == null) {
			return false;
		}
		return mGuid.equals(message.mGuid);
	}

	@Override
	public int hashCode() {
		return mHashCode;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		RtuVoicemailMessageInfo info = (RtuVoicemailMessageInfo) o;

		if (!Utils.equalsWithNulls(mGuid, info.mGuid)) {
			return false;
		}

		if (!Utils.equalsWithNulls(mFolder, info.mFolder)) {
			return false;
		}

		if (!Utils.equalsWithNulls(mSender, info.mSender)) {
			return false;
		}

		if (mDuration != info.mDuration) {
			return false;
		}

		if (!Utils.equalsWithNulls(mDate, info.mDate)) {
			return false;
		}

		return true;
	}
	
	/**
	 * Each field's hash, or 0 for null, is fed to CRC32 in a fixed order, so instances that equals
	 * treats as equal get the same value. The mask keeps the unsigned 32-bit checksum, and the
	 * cast folds it into an int, which may come out negative.
	 */
	private void recalcHashCode() {
		CRC32 crc = new CRC32();
		crc.update(mGuid == null ? 0 : mGuid.hashCode());
		crc.update(mFolder == null ? 0 : mFolder.hashCode());
		crc.update(mSender == null ? 0 : mSender.hashCode());
		crc.update(mDuration);
		crc.update(mDate == null ? 0 : mDate.hashCode());
		mHashCode = (int) (crc.getValue() & 0xffffffffL);
	}

	/**
	 * Sorts ascending by date. A message without a date sorts before any dated one, and two
	 * undated ones compare equal.
	 */
	public static final Comparator<RtuVoicemailMessageInfo> COMPARATOR =
		new Comparator<RtuVoicemailMessageInfo>() {
			@Override
			public int compare(RtuVoicemailMessageInfo left,
					RtuVoicemailMessageInfo right) {

				if (left.getDate() == null && right.getDate() == null) {
					return 0;
				} else if (left.getDate() == null) {
					return -1;
				} else if (right.getDate() == null) {
					return 1;
				}

				if (left.getDate().before(right.getDate())) {
					return -1;
				}
				if (right.getDate().before(left.getDate())) {
					return 1;
				}

				return 0;
			}
	};

}
