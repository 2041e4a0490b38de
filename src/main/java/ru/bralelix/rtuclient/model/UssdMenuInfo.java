/*
 * Describes a USSD menu as a tree: groups hold child items, commands are leaves carrying a value,
 * and the first top-level item is read as the root group. Each item keeps titles per language and
 * falls back to the menu's default language. validate walks the tree and removes items without a
 * default-language title, commands without a value and groups failing their own checks. It marks
 * the whole menu invalid when no items survive or no language is set. The tree travels as a
 * Parcelable, and after reading, CREATOR relinks every item to its menu and parent, which the
 * parcel does not carry.
 */
package ru.bralelix.rtuclient.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

import ru.bralelix.rtuclient.common.RtuLog;

public class UssdMenuInfo implements Parcelable {
	
	/**
	 * Starts true and is only ever cleared, by validate. A parcel carries the stored flag as it
	 * is.
	 */
	private boolean mIsValid = true;
	private String mDefaultLanguage;
	private ArrayList<UssdMenuItem> mItems = new ArrayList<UssdMenuInfo.UssdMenuItem>();
	
	public String getDefaultLanguage() {
		return mDefaultLanguage;
	}
	
	public List<UssdMenuItem> getItems() {
		return Collections.unmodifiableList(mItems);
	}
	
	/**
	 * Returns null for an empty menu. asGroup throws IllegalArgumentException if the first item is
	 * a command.
	 */
	public UssdMenuGroup getRootGroup() {
		return (mItems.isEmpty() ? null : mItems.get(0).asGroup());
	}
	
	public boolean isValid() {
		return mIsValid;
	}

	/**
	 * Every top-level item needs mMenuInfo set first, because each item's check reads the default
	 * language through it. Invalid items are removed in place through the iterator. With no
	 * language set, items are not checked at all.
	 */
	protected void validate() {
		if (mDefaultLanguage == null || mDefaultLanguage.isEmpty()) {
			RtuLog.e("UssdMenuInfo: default language is not set");
			mIsValid = false;
		} else {
			for (ListIterator<UssdMenuItem> iter = mItems.listIterator(); iter.hasNext(); ) {
				UssdMenuItem item = iter.next();
				item.validate();
				if (!item.isValid()) {
					iter.remove();
				}
			}
			if (mItems.isEmpty()) {
				RtuLog.e("UssdMenuInfo: no items");
				mIsValid = false;
			}
		}
	}
	
	/**
	 * Sets mMenuInfo on every item at every depth. Top-level calls pass a null parent, so those
	 * items keep their current mParentGroup, which is null after unparceling.
	 */
	private static void linkItems(UssdMenuInfo menuInfo, UssdMenuGroup parent, List<UssdMenuItem> items) {
		for (UssdMenuItem item : items) {
			item.mMenuInfo = menuInfo;
			if (parent != null) {
				item.mParentGroup = parent;
			}
			if (item.isGroup()) {
				linkItems(menuInfo, item.asGroup(), item.asGroup().mItems);
			}
		}
	}
	
	public static abstract class UssdMenuItem {
		/**
		 * A fresh random id for each instance. It is not written to the parcel, so an unparceled
		 * item gets a new one.
		 */
		protected final String mGuid = UUID.randomUUID().toString();
		protected UssdMenuInfo mMenuInfo;
		protected UssdMenuGroup mParentGroup;
		protected int mOrder;
		protected HashMap<String, String> mTitles = new HashMap<String, String>();
		protected boolean mIsValid = true;
		
		public String getGuid() {
			return mGuid;
		}
		
		public int getOrder() {
			return mOrder;
		}
		
		/**
		 * Falls back to the default-language title, and returns null if that is missing too.
		 */
		public String getTitle(String language) {
			String result = mTitles.get(language);
			return (result == null ? getTitle() : result);
		}
		
		public String getTitle() {
			return mTitles.get(mMenuInfo.getDefaultLanguage());
		}

		public final UssdMenuGroup getParentGroup() {
			return mParentGroup;
		}
		
		public boolean isValid() {
			return mIsValid;
		}
		
		public boolean isCommand() {
			return (this instanceof UssdMenuCommand);
		}
		
		public boolean isGroup() {
			return (this instanceof UssdMenuGroup);
		}
		
		public UssdMenuCommand asCommand() {
			if (this instanceof UssdMenuCommand) {
				return (UssdMenuCommand) this;
			}
			throw new IllegalArgumentException("Can't process current item as command");
		}

		public UssdMenuGroup asGroup() {
			if (this instanceof UssdMenuGroup) {
				return (UssdMenuGroup) this;
			}
			throw new IllegalArgumentException("Can't process current item as group");
		}
		
		/**
		 * Both checks run, so an empty title map logs twice. The flag is set false here but never
		 * back to true.
		 */
		protected void validate() {			
			if (mTitles.isEmpty()) {
				RtuLog.e("UssdMenuInfo: item title is not set");
				mIsValid = false;
			}
			if (!mTitles.containsKey(mMenuInfo.getDefaultLanguage())) {
				RtuLog.e("UssdMenuInfo: item title has no value for default language "
						+ mMenuInfo.getDefaultLanguage());
				mIsValid = false;
			}
		}
		
		/**
		 * The read order must match writeToParcel below: valid byte, group byte, order int, titles
		 * map. The subclass then reads its own tail. mMenuInfo and mParentGroup are not carried;
		 * UssdMenuInfo.CREATOR links them again after reading.
		 */
		public void readFromParcel(Parcel parcel) {
			
			boolean isValid = parcel.readByte() != 0;
			// group flag, the concrete type is already known here
			parcel.readByte();
			int order = parcel.readInt();
			HashMap<String, String> titles = new HashMap<String, String>();
			parcel.readMap(titles, getClass().getClassLoader());
			
			mIsValid = isValid;
			mOrder = order;
			mTitles.putAll(titles);
			titles.clear();
		}

		/**
		 * Writes the shared prefix only. Each subclass's writeToParcel appends its own tail right
		 * after, in the order its CREATOR reads it.
		 */
		public void writeToParcel(Parcel parcel) {

			parcel.writeByte(isValid() ? (byte) 1 : 0);
			parcel.writeByte(isGroup() ? (byte) 1 : 0);
			parcel.writeInt(mOrder);
			parcel.writeMap(mTitles);
		}
	}
	
	public static class UssdMenuCommand extends UssdMenuItem implements Parcelable {
		
		protected String mValue;
		
		public String getValue() {
			return mValue;
		}
		
		@Override
		protected void validate() {
			super.validate();
			if (isValid()) {
				if (mValue == null || mValue.isEmpty()) {
					RtuLog.e("UssdMenuInfo: command value is not set");
					mIsValid = false;
				}
			}
		}
		
		public static final Parcelable.Creator<UssdMenuCommand> CREATOR
	        	= new Parcelable.Creator<UssdMenuCommand>() {
	                public UssdMenuCommand createFromParcel(Parcel in) {
	                    UssdMenuCommand command = new UssdMenuCommand();
	                    command.readFromParcel(in);
	                    // Read after the shared prefix, because writeToParcel writes mValue last.
	                    command.mValue = in.readString();
	                    return command;
	                }

					@Override
					public UssdMenuCommand[] newArray(int size) {
						return new UssdMenuCommand[size];
					}
	            };
		
		@Override
	    public int describeContents() {
	        return 0;
	    }

	    @Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out);
			out.writeString(mValue);
		}
	}
	
	public static class UssdMenuGroup extends UssdMenuItem implements Parcelable {
		
		protected ArrayList<UssdMenuItem> mItems = new ArrayList<UssdMenuInfo.UssdMenuItem>();
		
		public List<UssdMenuItem> getItems() {
			return Collections.unmodifiableList(mItems);
		}
		
		@Override
		protected void validate() {
			super.validate();
			// Children are checked only when the group itself passed, and invalid children are
			// dropped from mItems. A group left with no children still counts as valid.
			if (isValid()) {
				for (ListIterator<UssdMenuItem> iter = mItems.listIterator(); iter.hasNext(); ) {
					UssdMenuItem item = iter.next();
					// Parents are linked here, and again by UssdMenuInfo.CREATOR after a parcel
					// round trip. Nested groups validate their own children through item.validate.
					item.mParentGroup = this;
					item.validate();
					if (!item.isValid()) {
						iter.remove();
					}
				}
			}
		}
		
		public static final Parcelable.Creator<UssdMenuGroup> CREATOR
        	= new Parcelable.Creator<UssdMenuGroup>() {
                public UssdMenuGroup createFromParcel(Parcel in) {
                    UssdMenuGroup group = new UssdMenuGroup();
                    group.readFromParcel(in);
                    // writeList stores each child with its class name, so readList rebuilds
                    // commands and nested groups through their own CREATORs, recursively.
                    in.readList(group.mItems, getClass().getClassLoader());
                    return group;
                }

				@Override
				public UssdMenuGroup[] newArray(int size) {
					return new UssdMenuGroup[size];
				}
            };
	
		@Override
	    public int describeContents() {
	        return 0;
	    }

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out);
			out.writeList(mItems);
		}
	}
	
	/**
	 * Orders ascending by mOrder. Equal orders compare as 0, so a stable sort keeps their list
	 * order.
	 */
	public static final Comparator<UssdMenuItem> ORDER_COMPARATOR = new Comparator<UssdMenuInfo.UssdMenuItem>() {

		@Override
		public int compare(UssdMenuItem lhs, UssdMenuItem rhs) {
			if (lhs.getOrder() < rhs.getOrder()) {
				return -1;
			}
			if (lhs.getOrder() > rhs.getOrder()) {
				return 1;
			}
			return 0;
		}
	};
	
	public static final Parcelable.Creator<UssdMenuInfo> CREATOR
    	= new Parcelable.Creator<UssdMenuInfo>() {
            public UssdMenuInfo createFromParcel(Parcel in) {
                UssdMenuInfo menuInfo = new UssdMenuInfo();
                // Reads in the order writeToParcel writes: valid byte, language, then the item
                // list. linkItems then restores the links the parcel drops.
                menuInfo.mIsValid = (in.readByte() != 0);
                menuInfo.mDefaultLanguage = in.readString();
                in.readList(menuInfo.mItems, getClass().getClassLoader());
                linkItems(menuInfo, null, menuInfo.mItems);
                return menuInfo;
            }

			@Override
			public UssdMenuInfo[] newArray(int size) {
				return new UssdMenuInfo[size];
			}
        };
    
    @Override
    public int describeContents() {
        return 0;
    }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		
		// Nothing is validated on either side of the parcel, and the stored flags are copied as
		// they are.
		out.writeByte(mIsValid ? (byte) 1 : 0);
		out.writeString(mDefaultLanguage);
		out.writeList(mItems);
	}
}
