/*
 * Holds one contact in three shapes and converts between them: server data in an RtuContact feeds
 * the constructor or update(RtuContact), the public fields are edited in place, and createVCard
 * and loadDataFromVCard map those fields to and from a Base64-encoded vCard 3.0 text built with
 * ez-vcard. Names go to the server as one display string from getServerDisplayName and are split
 * on whitespace when read back, so both directions depend on first-then-last order. All fields are
 * public and shared with callers, and nothing here synchronizes access to them. guid identifies
 * the server record, and one reserved value is checked by isIntegrationContact.
 */
package ru.bralelix.rtuclient.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.ImageType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Title;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.bralelix.rtuclient.common.Constants;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.common.Utils;

/**
 * Contact model shared by server data, the local fields and a Base64 vCard. mark is a sync mark: 0
 * is none, SYNC_MARK_NONE is built from server data, SYNC_MARK_ADDED is added, SYNC_MARK_EDITED is
 * edited.
 */
public class RtuClientContact {
	public String rawId;
	public String guid;
	public String firstName;
	public String lastName;
	public String number;
	/**
	 * Starts empty. toString and createVCard iterate it, and loadDataFromVCard clears and refills
	 * it, so it must not be null when those run.
	 */
	public List<String> additionalNumbers = new ArrayList<String>();
	public Bitmap photo;
	public Bitmap thumbnailPhoto;
	public boolean isDeleted;
	public String email;
	public String company;
	public String heldPost;
	public boolean isFavorite;
	public List<RtuClientGroup> groups = new ArrayList<RtuClientGroup>();
	/**
	 * Filled only by the RtuContact constructor, with one guid per server group in the order
	 * getGroups returns them.
	 */
	public List<String> serverGroupGuids = new ArrayList<String>();
	public int mark;
	public long contactId;
	public long changeTime;
	/**
	 * isIntegrationContact compares guid with this value, ignoring case.
	 */
	public static String CUSTOM_GUID_FOR_NON_RTU_CONTACT = "CUSTOM_GUID_FOR_NON_RTU_CONTACT";
	

	/**
	 * Leaves every field at its default: null strings and bitmaps, false flags, zero numbers and
	 * empty lists.
	 */
	public RtuClientContact() {
	}

	/**
	 * Builds a new local contact with an empty guid, no rawId and changeTime 0. The
	 * additionalNumbers list is kept as passed, not copied, so later changes by the caller show
	 * here.
	 */
	public RtuClientContact(String firstName, String lastName, String number,
			Bitmap photo, String email, String company, String held_post,
			List<String> additionalNumbers) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.number = number;
		this.photo = photo;
		this.email = email;
		this.company = company;
		this.heldPost = held_post;
		this.additionalNumbers = additionalNumbers;

		this.isDeleted = false;
		// sync mark: none
		mark = 0;
		// no server guid yet: the sync uploads a contact with an empty guid and stores the one it gets
		guid = "";
		this.rawId = "";
		this.changeTime = 0;
	}

	public RtuClientContact(RtuContact contact) {
		// The server name is read as "First Last ...", the order getServerDisplayName sends. For
		// example "A B C" gives firstName "A" and lastName "B", and "C" is dropped. A single word
		// becomes firstName with an empty lastName.
		String[] splittedName = contact.getName().split("\\s+");
		if (splittedName.length >= 2) {
			firstName = splittedName[0];
			lastName = splittedName[1];
		} else {
			firstName = contact.getName();
			lastName = "";
		}
		this.number = contact.getNumber();
		this.isDeleted = false;
		// sync mark for contacts built from server data
		mark = Constants.SYNC_MARK_NONE;
		this.guid = contact.getGuid();
		this.rawId = "";
		this.email = contact.getEmail();
		this.company = "";
		this.heldPost = "";
		// isFavorite is not read here and stays false. update(RtuContact) is the path that copies
		// it.
		this.changeTime = contact.getChangeTime();
	
		for (RtuGroup clientGroup : contact.getGroups()) {	
			serverGroupGuids.add(clientGroup.getGuid());
		}

	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{ ");
		sb.append(firstName);
		sb.append(", ");
		sb.append(lastName);
		sb.append(", ");
		sb.append(number);
		sb.append(", ");
		sb.append("additional numbers: ");
		for (String num : this.additionalNumbers) {
			sb.append(num);
			sb.append(" ");
		}
		sb.append(", ");
		sb.append("is_deleted = ");
		sb.append(this.isDeleted);
		sb.append(", ");
		sb.append("guid = ");
		sb.append(this.guid);
		sb.append(", ");
		sb.append("rawId = ");
		sb.append(this.rawId);
		sb.append(", ");
		sb.append("email = ");
		sb.append(this.email);
		sb.append(", ");
		sb.append("company = ");
		sb.append(this.company);
		sb.append(", ");
		sb.append("held post = ");
		sb.append(this.heldPost);
		sb.append(", ");

		// Marks SYNC_MARK_NONE and 0 both print as SYNC_MARK_NONE.
		if (mark == Constants.SYNC_MARK_ADDED) {
			sb.append("SYNC_MARK_ADDED");
		} else if (mark == Constants.SYNC_MARK_EDITED) {
			sb.append("SYNC_MARK_EDITED");
		} else {
			sb.append("SYNC_MARK_NONE");
		}
		sb.append(", ");
		if (photo != null) {
			sb.append("with photo");
		} else {
			sb.append("with out photo");
		}
		sb.append(", ");
		sb.append("is_favorite = ");
		sb.append(this.isFavorite);
		sb.append(",");
		sb.append("rc_change_time = ");
		sb.append(this.changeTime);
		sb.append(",");
		sb.append(" }");

		return sb.toString();
	}

	/**
	 * Overwrites only the user-editable fields. guid, rawId, mark, changeTime and isFavorite keep
	 * their values, and the list is stored as passed, not copied.
	 */
	public void update(String firstName, String lastName, String number,
			Bitmap photo, String email, String company, String held_post,
			List<String> additionalNumbers) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.number = number;
		this.photo = photo;
		this.email = email;
		this.company = company;
		this.heldPost = held_post;
		this.additionalNumbers = additionalNumbers;
	}

	/**
	 * Refreshes from server data with the same name split as the constructor. Unlike the
	 * constructor it copies isFavorite, and it leaves guid, rawId, mark, company, heldPost and
	 * both group lists as they are.
	 */
	public void update(RtuContact contact) {
		String[] splittedName = contact.getName().split("\\s+");
		if (splittedName.length >= 2) {
			firstName = splittedName[0];
			lastName = splittedName[1];
		} else {
			firstName = contact.getName();
			lastName = "";
		}		
		this.number = contact.getNumber();
		this.email = contact.getEmail();
		this.isFavorite = contact.isFavorite();	
		this.changeTime = contact.getChangeTime();
	}


	/**
	 * Returns the Base64 text of a vCard 3.0 built from these fields. When oldVCard is given and
	 * parses, it is reused so that every property other than name, organization, title, telephone
	 * and photo is kept unchanged. Those five are cleared and rewritten. userFullPhoto picks photo
	 * over thumbnailPhoto.
	 */
	public String createVCard(String oldVCard, boolean userFullPhoto) {
		VCard vcard;

		if (oldVCard == null) {
			vcard = new VCard();
			RtuLog.i("RtuClientContact: VCard creator: old VCard is null, create new");
		} else {
			RtuLog.i("RtuClientContact: VCard creator: using old VCard");
			// Only the first card in the decoded text is used. A parse that yields no card falls
			// back to an empty one.
			vcard = Ezvcard.parse(new String(Base64.decode(oldVCard,
					Base64.DEFAULT))).first();
			if (vcard == null) {
				RtuLog.i("RtuClientContact: VCard creator: can't parse old VCard, create new");
				vcard = new VCard();
			}

		}

		if (vcard.getStructuredNames() != null) {
			vcard.getStructuredNames().clear();
		}

		StructuredName name = new StructuredName();
		name.setFamily(this.lastName);
		name.setGiven(this.firstName);
		vcard.setStructuredName(name);

		if (vcard.getOrganizations() != null) {
			vcard.getOrganizations().clear();
		}

		// A null company leaves the card with no organization. An empty string still writes one
		// with an empty value.
		if (company != null) {
			Organization organization = new Organization();
			organization.getValues().add(company);
			vcard.setOrganization(organization);
		}

		if (vcard.getTitles() != null) {
			vcard.getTitles().clear();
		}

		// Same rule for the title: null writes none, and an empty string writes an empty one.
		if (heldPost != null) {
			vcard.addTitle(heldPost);
		}

		if (vcard.getTelephoneNumbers() != null) {
			vcard.getTelephoneNumbers().clear();
		}

		// The main number goes first and carries no type, and the additional ones are typed VOICE.
		// loadDataFromVCard tells them apart by value, not by position or type.
		vcard.addTelephoneNumber(new Telephone(this.number));

		for (String additionalNum : this.additionalNumbers) {
			vcard.addTelephoneNumber(additionalNum, TelephoneType.VOICE);
		}

		Bitmap photo;
		if (userFullPhoto) {
			photo = this.photo;
		} else {
			photo = this.thumbnailPhoto;
		}
		// Cleared even when no bitmap is set, so a photo in the old card is dropped rather than
		// kept.
		vcard.getPhotos().clear();
		if (photo != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument 70 has no effect on the output.
			photo.compress(Bitmap.CompressFormat.PNG, 70, stream);
			byte[] photoBytes = stream.toByteArray();
			vcard.addPhoto(new Photo(photoBytes, ImageType.PNG));
		}

		String result = Ezvcard.write(vcard).version(VCardVersion.V3_0).go();

		// getBytes uses the platform default charset, UTF-8 on Android. loadDataFromVCard decodes
		// with the same default through new String.
		return Base64.encodeToString(result.getBytes(), Base64.DEFAULT);
	}

	/**
	 * Overwrites fields from a Base64 vCard. A null string or a text with no card changes nothing.
	 * Fields with no matching property keep their values, except additionalNumbers, which is
	 * rebuilt from the phone entries whenever a card is read. email and thumbnailPhoto are not
	 * touched.
	 */
	public void loadDataFromVCard(String encodedVCard) {
		if (encodedVCard == null) {
			return;
		}

		VCard vcard = Ezvcard.parse(new String(Base64.decode(encodedVCard,
				Base64.DEFAULT))).first();

		if (vcard == null) {
			return;
		}

		StructuredName sname = vcard.getStructuredName();
		// With a name property, a missing given or family part becomes an empty string. Without
		// one, both names are left alone.
		if (sname != null) {
			String first = sname.getGiven();
			String second = sname.getFamily();

			if (first != null) {
				this.firstName = first;
			} else {
				this.firstName = "";
			}

			if (second != null) {
				this.lastName = second;
			} else {
				this.lastName = "";
			}
		}

		Organization company = vcard.getOrganization();
		if (company != null) {
			if (company.getValues().size() > 0) {
				String c = company.getValues().get(0);
				this.company = c;
			}
		}

		List<Title> titles = vcard.getTitles();
		if (titles != null) {
			if (titles.size() > 0) {
				String c = titles.get(0).getValue();
				this.heldPost = c;
			}
		}

		// A phone whose normalizeNumber result equals the current number replaces number with the
		// card's own text, and every other phone becomes an additional number. After a match,
		// later phones are compared with that new text. With no match, number is unchanged and
		// every phone goes to additionalNumbers.
		additionalNumbers.clear();
		List<Telephone> nums = vcard.getTelephoneNumbers();
		for (Telephone phone : nums) {
			if (Utils.normalizeNumber(phone.getText())
					.equals(this.number)) {
				this.number = phone.getText();
			} else {
				additionalNumbers.add(phone.getText());
			}
		}

		List<Photo> photos = vcard.getPhotos();
		// Only the first photo is read. Inline bytes take precedence, and otherwise the URL text
		// is treated as Base64 image data. decodeByteArray returns null for bytes it cannot
		// decode, which clears photo.
		if (photos.size() > 0) {
			Photo photo = photos.get(0);
			byte[] rawData = photo.getData();
			String imageUrl = photo.getUrl();
			if (rawData != null) {

				Bitmap realPhoto = BitmapFactory.decodeByteArray(rawData, 0,
						rawData.length);
				this.photo = realPhoto;

			} else if (imageUrl != null) {
				byte[] decodedImgData = Base64.decode(imageUrl,
						Base64.DEFAULT);
				Bitmap realPhoto = BitmapFactory.decodeByteArray(
						decodedImgData, 0, decodedImgData.length);
				this.photo = realPhoto;
			}
		}

	}
	
	/**
	 * Returns the first non-empty choice: "first last", then firstName alone, then lastName alone,
	 * then company, then the literal "undefined". The RtuContact constructor keeps only two words
	 * when reading this back. For example, firstName "A B" with lastName "C" is sent as "A B C"
	 * and read back as firstName "A" and lastName "B".
	 */
	public String getServerDisplayName() {
		if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
			String displayName = firstName + " " + lastName;
			return displayName;
		} else if (!TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
			String displayName = firstName;
			return displayName;
		} else if (TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
			String displayName = lastName;
			return displayName;
		} else if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)
				&& !TextUtils.isEmpty(company)) {
			String displayName = company;
			return displayName;
		} else {
			return "undefined";
		}
	}
	
	/**
	 * A null guid is never an integration contact. Otherwise the reserved marker is matched
	 * ignoring case.
	 */
	public boolean isIntegrationContact() {
		if ( guid == null) {
			return false;
		}
		
		return guid.equalsIgnoreCase(CUSTOM_GUID_FOR_NON_RTU_CONTACT);
	}

}
