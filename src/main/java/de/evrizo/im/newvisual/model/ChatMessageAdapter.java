/*
 * Adapts a list of chat Message objects into list rows for a conversation screen, and puts a
 * date-separator entry wherever the calendar day changes. add and insert maintain two flags on
 * each message. needShowTime marks a message that heads a visual group, and lastVisibleMsg marks
 * the latest group head so it gets extra bottom padding. getView fully renders only group heads
 * and messages with previews or rage faces. The text of following non-head messages is folded into
 * the head's text by getMessege, and those messages get an empty layout. Gluing decisions come
 * from needGluing and needShowTime, which compare each message with its predecessor; colors and
 * styles are cached by the constructor and updateStyles.
 */
package de.evrizo.im.newvisual.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.media.MediaCache;
import de.evrizo.im.media.MediaData;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.OutputMessagesBuffer;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.components.CircleImageView;
import de.evrizo.im.newvisual.iap.IAPShopActivity;
import de.evrizo.im.util.ChatMessageLeadingMarginSpan2;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.OTRManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.SmileysManager;
import de.evrizo.impluslite.R;
import de.evrizo.inappbilling.items.ProductsCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * Class for displaying all messages in a chat room.
 * 
 */
@SuppressLint({ "DefaultLocale" })
public class ChatMessageAdapter extends ArrayAdapter<Message> {

	// Left padding of a message row in pixels: 5 density-independent units scaled by screen
	// density, e.g. 10 px at density 2.0. getMessageView replaces it with 0 on the tablet UI.
	private static final int PADDING_LEFT = (int) (5 * IMplusApp.RESDENSITY);

	// Bottom padding used only for the row whose message carries lastVisibleMsg, in place of the
	// settings-derived layoutPaddingBottom.
	private static final int LAST_MSG_PADDING_BOTTOM = (int) (12 * IMplusApp.RESDENSITY);

	// Inset for message text when gluing is disabled but compact mode is off. It goes on the left,
	// or on the right for glued rows in an Arabic locale.
	private static final int GLUING_PADDING_LEFT = (int) (53 * IMplusApp.RESDENSITY);

	// Colors resolved once in the constructor from theme resource ids. The nick colors also tint
	// the time text of the same row.
	private int incoming_nick_color = 0;

	private int outcoming_nick_color = 0;

	private int system_message_color = 0;

	private int message_color = 0;

	private int date_color = 0;

	private int phone_date_color = 0;

	// Text appearance style ids read from SettingsManager in updateStyles and applied on every
	// bind of a row.
	private int nick_style = 0;

	private int message_style = 0;

	private int time_style = 0;

	private boolean showSmiles;

	// Dialog key used to pick the smiley set through DialogManager and passed to MediaCache when
	// link previews are attached.
	private String mDialogKey;

	// Stored lowercased by setSearchPhraze. Only its first occurrence in a row's text is
	// highlighted.
	private String mSearchStringToHighlight;

	// Pixel spacing from settings. It is the top padding of non-glued rows and the bottom padding
	// of every row except the last visible one.
	private int layoutPaddingBottom;

	private LayoutInflater inflater;

	private ChatMessageAdapterListener callback;

	private ContactListElement cle;

	// Set once by the static initializer and read by updateStyles, which leaves gluing off when it
	// is false.
	private static boolean isLeadingMarginAvailable = false;

	// updateStyles only assigns this when isLeadingMarginAvailable holds; otherwise it keeps its
	// default of false.
	private boolean isGluingEnabled;

	// Avatar width plus its right margin, captured the first time a message row is inflated and
	// used as the indent of the leading-margin span. It stays 0 until some message row has been
	// created.
	private int avatarWidth;

	static {
		// Loads the nested LeadingMarginSpan2 class by name. If the platform lacks it,
		// Class.forName throws ClassNotFoundException, which is caught here, so gluing stays
		// unavailable.
		try {
			Class.forName("android.text.style.LeadingMarginSpan$LeadingMarginSpan2");
			isLeadingMarginAvailable = true;
		} catch (Exception e) {
			isLeadingMarginAvailable = false;
		}
	}

	// Holder stored as the tag of date rows; its type lets getDateView tell a recyclable date row
	// apart from a message row.
	private static class DateView {
		TextView dateName;
	}

	// Holder for message rows, filled once at inflation so later binds skip findViewById.
	private static class MessageView {

		CircleImageView avatar;
		TextView nick;
		ImageView otrIndicator;
		TextView time;
		TextView message;
		TextView uploadFileDescription;
		TextView uploadNotification;
		ImageView preview;
		TextView gluingTime;
		LinearLayout messageTopPanel;
		RelativeLayout messageLayout;
		RelativeLayout message_bottom_border;
		ImageView statusImage;
		ImageView gluintStatusImage;
		LinearLayout mediapreview;
	}

	// Colors come from the application's resources rather than from the passed context.
	public ChatMessageAdapter(Context context, int textViewResourceId, List<Message> messages) {
		super(context, textViewResourceId, messages);
		inflater = ThemeUtils.getInflater(context);

		final Resources res = IMplusApp.getInstance().getResources();
		incoming_nick_color = res.getColor(ThemeUtils.getIncomingNickColor());
		outcoming_nick_color = res.getColor(ThemeUtils.getOutgoingNickColor());
		system_message_color = res.getColor(ThemeUtils.getSystemMessageColor());
		message_color = res.getColor(ThemeUtils.getMessageColor());
		phone_date_color = res.getColor(ThemeUtils.getPhoneDateColor());
		date_color = res.getColor(ThemeUtils.getChatDateColor());
		updateStyles();
	}

	public void updateCle(ContactListElement cle) {
		this.cle = cle;
	}

	// Transport code 'B' marks this chat kind; for it getMessageView shows an image for every
	// status instead of only statuses 2, 4 and 10.
	private boolean isItBeepChat() {
		return cle != null && cle.getTransport() == 'B';
	}

	@Override
	public void insert(Message message, int index) {
		// index must refer to an existing item, because the item currently there is read first to
		// compare calendar days.
		Message msgWhereInsert = getItem(index);
		// A day change against the item at index (other than for type 2) puts a new separator at
		// index and the message right after it.
		if (!msgWhereInsert.getYMDDate().equals(message.getYMDDate()) && message.getType() != 2) {
			message.setNeedShowTime(true);
			insertDateSeparator(message.getDate(), index);
			super.insert(message, index + 1);
		} else {
			// When the target is a separator, the message is placed after it so it stays under
			// that day's heading; e.g. inserting at 0 onto a separator puts the message at 1.
			if (msgWhereInsert.isDateOnlyMessage()) {
				index++;
			}
			super.insert(message, index);
			// Both the inserted message and the one now following it are re-evaluated, because
			// each has a new predecessor.
			if (getCount() > 1) {
				message.setNeedShowTime(getShowTime(index, message));
				int nextMsgIndex = index + 1;
				if (nextMsgIndex < getCount()) {
					Message nextMessage = getItem(nextMsgIndex);
					nextMessage.setNeedShowTime(getShowTime(nextMsgIndex, nextMessage));
				}
			} else {
				message.setNeedShowTime(true);
			}

		}
		// setting last message
		if (message.isNeedShowTime()) {
			// find last showTime item index
			int lastMsgIndex = -1;
			// Scanning from the end finds the most recent item still flagged as the last visible
			// message.
			for (int i = getCount() - 1; i >= 0; i--) {
				if (getItem(i).isLastVisibleMsg()) {
					lastMsgIndex = i;
					break;
				}
			}
			// if inserted message is after last message need to edit
			if (index > lastMsgIndex) {
				// The flag only moves when the new message sits past the current holder;
				// insertions earlier in the list leave it where it is.
				if (lastMsgIndex > -1) {
					getItem(lastMsgIndex).setLastVisibleMsg(false);
				}
				message.setLastVisibleMsg(true);
			}
		}
	}

	// Calls super.insert directly, so the separator bypasses the overridden insert and gets no day
	// check or grouping.
	public void insertDateSeparator(long date, int index) {
		Message dateSeparatorMsg = new Message(date);
		dateSeparatorMsg.setNeedShowTime(true);
		super.insert(dateSeparatorMsg, index);
	}

	// Appends through super.add so the separator skips the grouping logic of the overridden add.
	public void addDateSeparator(long date) {
		Message dateSeparatorMsg = new Message(date);
		dateSeparatorMsg.setNeedShowTime(true);
		super.add(dateSeparatorMsg);
	}

	// Appends only when isThisMessageDuplicate finds no match among the most recent items.
	public void addMessageSafe(Message message) {
		if (!isThisMessageDuplicate(message)) {
			add(message);
		} else {
			Logger.d("Duplicate message is skiped");
		}
	}

	// Uses the same duplicate check and append path as addMessageSafe.
	public void addSystemMsgSafe(Message message) {
		if (!isThisMessageDuplicate(message)) {
			add(message);
		} else {
			Logger.d("Duplicate message is skiped");
		}
	}

	@Override
	public void add(Message message) {
		// Types 2 and 3 always get their own row and only get a separator when the list is empty.
		// They neither trigger day separators nor move the lastVisibleMsg flag.
		switch (message.getType()) {
		case 2:
		case 3:
			if (isEmpty()) {
				addDateSeparator(message.getDate());
			}
			message.setNeedShowTime(true);
			super.add(message);
			break;
		default:
			// A separator is added before the first message and whenever the last item's
			// year-month-day differs from the new message's.
			if (isEmpty()) {
				addDateSeparator(message.getDate());
			} else {
				Message lastMessage = getItem(getCount() - 1);
				if (!lastMessage.getYMDDate().equals(message.getYMDDate())) {
					addDateSeparator(message.getDate());
				}
			}
			super.add(message);
			if (getCount() > 1) {
				// The message now sits at getCount() - 1, so getShowTime compares it with whatever
				// precedes it, which may be a separator.
				message.setNeedShowTime(getShowTime(getCount() - 1, message));
				// find last showTime item index
				if (message.isNeedShowTime()) {
					// The search starts at getCount() - 2 to skip the just-added message, and
					// clears only the latest previous holder.
					for (int i = getCount() - 2; i >= 0; i--) {
						if (getItem(i).isLastVisibleMsg()) {
							getItem(i).setLastVisibleMsg(false);
							break;
						}
					}
					message.setLastVisibleMsg(true);
				}
			} else {
				// set to first message
				message.setNeedShowTime(true);
				message.setLastVisibleMsg(true);
			}
			break;
		}
	}

	// check id and direction
	private boolean isThisMessageDuplicate(Message message) {
		// Only the newest 40 items are compared; with 100 items, indices 60 to 99 are checked and
		// older duplicates pass. A match needs equal message ids (StringUtils.equals, so two null
		// ids match) and equal type.
		int lastViewedMessagesCount = 40;
		boolean isDublicate = false;
		// The scan locks on the adapter, but the add and insert methods do not take this lock.
		synchronized (this) {
			int maxCount = getCount();
			int startPos = 0;
			if (maxCount > lastViewedMessagesCount) {
				startPos = maxCount - lastViewedMessagesCount;
			}
			String msgStringPrint = String.valueOf(message);
			Logger.d("Check message " + msgStringPrint + " with last " + (maxCount - 1 - startPos));
			for (int i = maxCount - 1; i >= startPos; i--) {
				final Message lastMsg = getItem(i);
				if (lastMsg != null && StringUtils.equals(lastMsg.getMsgId(), message.getMsgId())) {
					if (lastMsg.getType() == message.getType()) {
						isDublicate = true;
						break;
					}
				}
			}
		}

		return isDublicate;
	}

	@Override
	public int getViewTypeCount() {
		// Two recyclable row kinds: 0 for date separators and 1 for everything else, matching
		// getItemViewType.
		return 2;
	}

	public View getDateView(String dateStr, View convertView, ViewGroup parent) {
		DateView holder;
		View view;
		// A recycled view is reused only if its tag is a DateView; any other view is replaced by a
		// freshly inflated date row.
		if (convertView != null && convertView.getTag() instanceof DateView) {
			view = convertView;
			holder = (DateView) view.getTag();
		} else {
			/* create a new view of my layout and inflate it in the row */
			view = inflater.inflate(R.layout.ver4_chat_date_item, null);
			/*
			 * Create a ViewHolder and store a reference to the child
			 * view we want to bind data to.
			 */
			holder = new DateView();
			holder.dateName = (TextView) view.findViewById(R.id.chat_date_name);
			view.setTag(holder);
		}
		// The date uses the message text style, then its color is overridden according to tablet
		// or phone UI.
		holder.dateName.setTextAppearance(getContext(), message_style);
		if (IMplusApp.isTabletUI()) {
			holder.dateName.setTextColor(date_color);
		} else {
			holder.dateName.setTextColor(phone_date_color);
		}
		holder.dateName.setText(dateStr);
		view.setClickable(false);
		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position < getCount()) {
			Message curItem = getItem(position);
			if (curItem != null && curItem.isDateOnlyMessage()) {
				return getDateView(Utils.formatDateOnly(curItem.getDate()), convertView, parent);
			} else if (curItem != null && (curItem.isNeedShowTime() || curItem.shouldUploadPreview() || curItem.shouldUploadMediaPreview() || curItem.isContainsRageFaces())) {
				return getMessageView(position, convertView, curItem);
			} else {
				View view = inflater.inflate(R.layout.empty, null);
				return view;
			}
		} else {
			// Positions past the end hide a recycled view rather than binding it.
			if (convertView != null) {
				convertView.setVisibility(View.GONE);
			}
			if (convertView == null) {
				View view = inflater.inflate(R.layout.empty, null);
				return view;
			} else {
				return convertView;
			}
		}
	}

	@Override
	public int getItemViewType(int position) {
		if (position >= 0 && position < getCount()) {
			return getItem(position).isDateOnlyMessage() ? 0 : 1;
		}
		// Out-of-range positions count as type 1, the message-row type.
		return 1;
	}

	// Returns false only when the message glues to its predecessor and is within two minutes of
	// it. E.g. same sender, type and key at 90 s apart gives false; at 150 s apart gives true.
	// Position 0 always gives true.
	public boolean getShowTime(int position, Message message) {
		boolean showTime = true;
		if (position > 0) {
			Message previousMessage = getItem(position - 1);
			if (needGluing(message, previousMessage)) {
				if (!needShowTime(message, previousMessage)) {
					showTime = false;
				}
			}
		}
		return showTime;
	}

	@SuppressLint("DefaultLocale")
	private View getMessageView(int position, View convertView, Message curItem) {
		View view;
		MessageView holder;

		// Any tagged view is taken as a message holder. Date rows are kept apart by
		// getItemViewType, and empty-layout rows carry no tag, so they fall through to inflation.
		if (convertView != null && convertView.getTag() != null) {
			view = convertView;
			holder = (MessageView) view.getTag();
		} else {
			// check os version and secondary localization for right and left
			// alignment
			/* create a new view of my layout and inflate it in the row */
			if ("4.1".equals(Build.VERSION.RELEASE) || "4.1.1".equals(Build.VERSION.RELEASE)) {
				if (StringUtils.equalsIgnoreCase(Locale.getDefault().getLanguage(), "ar")) {
					view = inflater.inflate(R.layout.ver4_chat_message_item_os_4_1_1_ar, null);
				} else {
					view = inflater.inflate(R.layout.ver4_chat_message_item_os_4_1_1, null);
				}
			} else {
				if (StringUtils.equalsIgnoreCase(Locale.getDefault().getLanguage(), "ar")) {
					view = inflater.inflate(R.layout.ver4_chat_message_item_ar, null);

				} else {
					view = inflater.inflate(R.layout.ver4_chat_message_item, null);
				}
			}
			/*
			 * Create a ViewHolder and store references to the children
			 * views we want to bind data to.
			 */
			holder = new MessageView();
			holder.avatar = (CircleImageView) view.findViewById(R.id.message_avatar);
			holder.avatar.getLayoutParams().width = AvatarManager.AVATAR_W_H;
			holder.avatar.getLayoutParams().height = AvatarManager.AVATAR_W_H;
			holder.avatar.setCornerRadius(SettingsManager.gerAvatarRadius());
			holder.nick = (TextView) view.findViewById(R.id.message_nick);
			holder.otrIndicator = (ImageView) view.findViewById(R.id.message_otr_indicator);
			holder.otrIndicator.setImageResource(ThemeUtils.getOTRMessageIndicatorIcon());
			holder.time = (TextView) view.findViewById(R.id.message_time);
			holder.message = (TextView) view.findViewById(R.id.message_text_view);
			holder.gluingTime = (TextView) view.findViewById(R.id.gluing_message_time);
			holder.messageTopPanel = (LinearLayout) view.findViewById(R.id.message_top_panel);
			holder.messageLayout = (RelativeLayout) view.findViewById(R.id.message_layout);
			holder.message_bottom_border = (RelativeLayout) view.findViewById(R.id.message_bottom_border);
			holder.statusImage = (ImageView) view.findViewById(R.id.message_status_image);
			holder.gluintStatusImage = (ImageView) view.findViewById(R.id.gluing_message_status_image);

			holder.preview = (ImageView) view.findViewById(R.id.message_content_preview);
			holder.uploadFileDescription = (TextView) view.findViewById(R.id.upload_file_description_view);
			holder.uploadNotification = (TextView) view.findViewById(R.id.upload_notification_view);
			holder.mediapreview = (LinearLayout) view.findViewById(R.id.message_media);

			RelativeLayout.LayoutParams avatarPar = (RelativeLayout.LayoutParams) holder.avatar.getLayoutParams();

			// Read after the width is forced to AVATAR_W_H, so this equals that size plus the
			// avatar's right margin.
			avatarWidth = avatarPar.rightMargin + holder.avatar.getLayoutParams().width;

			view.setTag(holder);
		}

		// Recycled rows may still show another message's previews or upload texts, so these are
		// reset before binding.
		holder.mediapreview.setVisibility(View.GONE);

		holder.preview.setVisibility(View.GONE);
		holder.uploadFileDescription.setVisibility(View.GONE);
		holder.uploadNotification.setVisibility(View.GONE);
		holder.message.setVisibility(View.VISIBLE);

		holder.gluingTime.setTextAppearance(getContext(), time_style);
		holder.time.setTextAppearance(getContext(), time_style);
		holder.nick.setTextAppearance(getContext(), nick_style);
		holder.message.setTextAppearance(getContext(), message_style);
		holder.uploadNotification.setTextAppearance(getContext(), message_style);

		if (IMplusApp.isTabletUI()) {
			holder.message.setLineSpacing(0, 1.1f);
		}

		resetAllStyle(holder);

		if (curItem != null) {

			if (callback != null) {
				callback.getViewCalledFor(curItem);
			}

			boolean gluing = false;
			boolean showTime = true;
			view.setVisibility(View.VISIBLE);
			// Gluing is recomputed against the predecessor on every bind. Buffer membership and
			// status may have changed since needShowTime was set during add.
			if (position > 0 && (position - 1) >= 0 && (position - 1) < getCount()) {
				Message previousMessage = getItem(position - 1);
				gluing = needGluing(curItem, previousMessage);
				if (gluing) {
					showTime = needShowTime(curItem, previousMessage);
				}
			}

			if (curItem.isEncrypted()) {
				holder.otrIndicator.setVisibility(View.VISIBLE);
			} else {
				holder.otrIndicator.setVisibility(View.GONE);
			}

			final int type = curItem.getType();
			// Type 2 renders as a system line, type 3 as a buy-OTR prompt, and every other type as
			// a standard chat message.
			switch (type) {
			case 2:
				systemMessage(curItem, holder);
				break;
			case 3:
				configureBuyOTRMessageView(curItem, holder, view);
				break;
			default:
				standartMessage(position, curItem, holder, gluing, showTime);
				break;
			}

			// Glued rows get no top padding, and the last visible row gets 12 dp at the bottom.
			// E.g. a settings padding of 4 at density 2 gives a middle non-glued row 8 px above
			// and below.
			int topMargin = layoutPaddingBottom;
			int paddingTop = (gluing ? 0 : layoutPaddingBottom);
			int paddingBottom = (curItem.isLastVisibleMsg() ? LAST_MSG_PADDING_BOTTOM : topMargin);
			int paddingLeft = PADDING_LEFT;
			if (IMplusApp.isTabletUI()) {
				holder.message_bottom_border.setVisibility(View.GONE);
				paddingLeft = 0;
			}
			holder.messageLayout.setPadding(paddingLeft, paddingTop, 0, paddingBottom);

			ImageView statImgView;
			// Glued rows use the status image beside the glued time, because their top panel is
			// hidden.
			if (gluing) {
				statImgView = holder.gluintStatusImage;
			} else {
				statImgView = holder.statusImage;
			}

			int msgStatus = curItem.getMessageStatusEx();

			if (isItBeepChat()) {
				showAppropriateImageForStatus(statImgView, msgStatus);
			} else {
				// Outside Beep chats, only statuses 2, 4 and 10 get an image; every other status
				// is mapped to 1, which hides it.
				if (msgStatus == 2 || msgStatus == 4 || msgStatus == 10) {
					showAppropriateImageForStatus(statImgView, msgStatus);
				} else {
					showAppropriateImageForStatus(statImgView, 1);
				}
			}
		} else {
			view.setVisibility(View.GONE);
		}

		return view;
	}

	// Returns true only when both messages are real (not separators), neither is buffered or
	// carries an upload preview, media preview or rage faces, and they match in type, name and
	// key. first is the current message and second its predecessor.
	private static boolean needGluing(Message first, Message second) {
		boolean gluing = false;
		if (second != null && first != null && !second.isDateOnlyMessage() && !first.isDateOnlyMessage()) {
			if (first.shouldUploadPreview() || second.shouldUploadPreview() || isBufferMessage(first) || isBufferMessage(second) || first.isContainsRageFaces()
					|| second.isContainsRageFaces()) {
				return gluing;
			}
			if (first.shouldUploadMediaPreview() || second.shouldUploadMediaPreview()) {
				return false;
			}

			final boolean sameType = first.getType() == second.getType();
			boolean sameSender = StringUtils.equals(first.getName(), second.getName());
			boolean sameKey = StringUtils.equals(first.getKey(), second.getKey());
			gluing = (sameType && sameSender && sameKey);
		}
		return gluing;
	}

	private static boolean needShowTime(Message first, Message second) {
		boolean needShowTime = false;
		// Time is shown for a buffered message or for a gap over 120000 ms. If first is older than
		// second, the gap is negative and the result is false.
		if (isBufferMessage(first) || ((first.getDate() - second.getDate()) > 2 * 60 * 1000)) {
			needShowTime = true;
		}
		return needShowTime;
	}

	private static boolean isBufferMessage(Message msg) {
		// A message counts as buffered when its status is 4 or 10, or when OutputMessagesBuffer
		// still holds its id.
		return msg.getMessageStatus() == 4 || msg.getMessageStatus() == 10
				|| OutputMessagesBuffer.getMessageById(msg.getMsgId()) != null;
	}

	private void standartMessage(int position, Message curItem, MessageView holder, boolean gluing, boolean showTime) {

		// Glued rows hide the avatar and the whole nick/time panel. When compact mode is on, only
		// the avatar is hidden.
		if (gluing) {
			holder.avatar.setVisibility(View.GONE);
			holder.messageTopPanel.setVisibility(View.GONE);
		} else if (!SettingsManager.isCompactModeDisabled()) {
			holder.avatar.setVisibility(View.GONE);
		} else {
			ContactListElement curCle = IMplusApp.getContactList().get(curItem.getKey());
			if (curCle != null || curItem.isItMyEchoMessage()) {
				// Type 0 shows the contact's avatar; other types show the account avatar. For echo
				// messages the account comes from the key's transport and the message's login.
				if (curItem.getType() == 0) {
					AvatarManager.displayAvatarForContact(curCle, holder.avatar, this);
				} else {
					TransportDescriptor acc = null;
					if (curItem.isItMyEchoMessage()) {
						acc = IMplusApp.getTransport().getDescriptor(ContactListElement.getTrFromContactKey(curItem.getKey()), curItem.getLogin());
					} else {
						acc = IMplusApp.getTransport().getDescriptor(curCle.getTransport(), curCle.getLgn());
					}
					if (acc != null) {
						AvatarManager.displayAvatarForAccount(acc.getLogin(), acc.getTrID(), holder.avatar, this);
					} else {
						holder.avatar.setImageDrawable(AvatarManager.AVATAR_DEF);
					}
				}
			} else {
				holder.avatar.setImageDrawable(AvatarManager.AVATAR_DEF);
			}
		}

		String messageTime = curItem.getStringDate();

		if (gluing) {
			// In a glued row, time appears only when showTime holds, in the glued time view tinted
			// like the nick.
			if (showTime) {
				holder.gluingTime.setVisibility(View.VISIBLE);
				holder.gluingTime.setText(messageTime);
				if (curItem.getType() == 0) {
					holder.gluingTime.setTextColor(incoming_nick_color);
				} else {
					holder.gluingTime.setTextColor(outcoming_nick_color);
				}
			}
		} else {
			String userName;
			// Incoming rows prefer the contact-list name over the name in the message. Outgoing
			// rows start from the "you" string and switch to the transport's author name when a
			// descriptor is found.
			if (curItem.getType() == 0) {
				holder.nick.setTextColor(incoming_nick_color);
				holder.time.setTextColor(incoming_nick_color);
				ContactListElement curCle = IMplusApp.getContactList().get(curItem.getKey());
				String itemUserName = curItem.getName();
				if (curCle != null) {
					userName = curCle.getName();
				} else {
					userName = itemUserName;
				}

			} else {
				holder.nick.setTextColor(outcoming_nick_color);
				holder.time.setTextColor(outcoming_nick_color);
				userName = IMplusApp.getInstance().getString(de.evrizo.R.string.you_l);
				TransportDescriptor td = IMplusApp.getTransport().getDescriptor(curItem.getTr(), curItem.getLogin());
				if (td != null) {
					userName = td.getOutgoingMsgAuthorName();
				}
			}
			holder.nick.setText(userName);
			holder.time.setText(messageTime);
		}

		if (curItem.getType() == 0) {
			holder.messageLayout.setBackgroundResource(ThemeUtils.getChatMessageIncomingSelector());
		} else {
			holder.messageLayout.setBackgroundResource(ThemeUtils.getChatMessageOutgoingSelector());
		}

		if (gluing) {
			holder.message_bottom_border.setVisibility(View.GONE);
		} else {
			holder.message_bottom_border.setVisibility(View.VISIBLE);
		}

		// This string is what gets spanned, smiley-replaced and searched for the highlight below.
		String smileyMessage = null;

		if (curItem.shouldUploadPreview()) {
			AvatarManager.displayPreviewForUploadedMessage(curItem, holder.preview, this);
			final String path = curItem.getUploadSourcePath();
			if (Utils.isVoice(path)) {
				holder.preview.getLayoutParams().width = Message.PREVIEW_WIDTH;
				holder.preview.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				holder.preview.setPadding(0, (int) (10 * IMplusApp.RESDENSITY), 0, (int) (10 * IMplusApp.RESDENSITY));
			}
			// With an upload description, the preview becomes clickable and replaces the normal
			// text. Without one, the row shows the grouped text from getMessege.
			if ((smileyMessage = curItem.getUploadDescription()) != null) {
				holder.preview.setVisibility(View.VISIBLE);
				holder.preview.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Uri uri = null;
						// Spaces are escaped for the file URI. Only voice and image paths produce
						// an intent, so clicking other files does nothing.
						final String realPath = path.replaceAll(" ", "%20");
						if (Utils.isVoice(path)) {
							uri = Uri.parse("file://" + realPath);
							intent.setDataAndType(uri, "audio/*");
						} else if (Utils.isImage(path)) {
							uri = Uri.parse("file://" + realPath);
							intent.setDataAndType(uri, "image/*");
						}
						if (uri != null) {
							try {
								IMplusApp.getActiveActivity().startActivity(intent);
							} catch (Throwable e) {
								Logger.d("Open File preview: " + path);
								Logger.e("Open File preview error", e);
							}
						}
					}
				});

				// The plain text view is hidden, and the file description and a success notice are
				// shown instead.
				holder.message.setVisibility(View.GONE);
				holder.uploadFileDescription.setVisibility(View.VISIBLE);
				holder.uploadFileDescription.setText(smileyMessage);
				holder.uploadNotification.setVisibility(View.VISIBLE);
				holder.uploadNotification.setText(IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.upload_file_success_message));
			} else {
				smileyMessage = getMessege(curItem, position);
			}
		} else if (curItem.shouldUploadMediaPreview()) {
			List<String> linksList = curItem.getLinks();
			// Each link in the message adds one preview to the media panel, cached under the
			// current dialog key.
			for (int i = 0; i < linksList.size(); i++) {
				MediaCache.getInstance().setPreviewForMediaInDialog(holder.mediapreview, linksList.get(i), mDialogKey);
			}
			smileyMessage = getMessege(curItem, position);
		} else {
			smileyMessage = getMessege(curItem, position);
		}
		if (curItem.isContainsRageFaces()) {
			// Each rage-face resource id becomes a scaled bitmap in the media panel. The codes are
			// then replaced by spaces in the text, and the text view is hidden if nothing remains.
			final ArrayList<Integer> resIdList = (ArrayList<Integer>) SmileysManager.getRageFaceResId(curItem.getText());
			for (int j = 0; j < resIdList.size(); j++) {
				MediaData md = new MediaData();
				md.setImage(SmileysManager.loadAndScaleSmileyBitmapByResId(resIdList.get(j)));
				MediaCache.getInstance().setPreview(holder.mediapreview, md);
			}
			smileyMessage = SmileysManager.replaceRageFaces2Spaces(getMessege(curItem, position));
			if (StringUtils.isEmpty(smileyMessage)) {
				holder.message.setVisibility(View.GONE);
			}
		}

		// setting text
		if (!gluing && isGluingEnabled && SettingsManager.isCompactModeDisabled()) {
			// The head row of a group, when gluing is on, gets a leading-margin span built from
			// getMarginLinesCount and avatarWidth so its first lines are indented.
			SpannableString ss = new SpannableString(smileyMessage);
			ChatMessageLeadingMarginSpan2 lms = new ChatMessageLeadingMarginSpan2(getMarginLinesCount(), avatarWidth);
			ss.setSpan(lms, 0, ss.length(), 0);
			holder.message.setText(ss);
		} else {
			// With gluing off and compact mode off, text gets a fixed 53 dp inset instead of the
			// span. In an Arabic locale this applies only to glued rows and on the right.
			if (!isGluingEnabled && SettingsManager.isCompactModeDisabled()) {
				if (StringUtils.equalsIgnoreCase(Locale.getDefault().getLanguage(), "ar")) {
					if (gluing) {
						holder.message.setPadding(0, 0, GLUING_PADDING_LEFT, 0);
					}
				} else {
					holder.message.setPadding(GLUING_PADDING_LEFT, 0, 0, 0);
				}
			}
			holder.message.setText(smileyMessage);
		}

		// The spans below are added to the TextView's own text object, not to smileyMessage.
		final Spannable spn = (Spannable) holder.message.getText();

		// Smileys are replaced only when enabled and the dialog exists, using that dialog's
		// transport. Any failure is logged and the text keeps its codes.
		if (showSmiles && StringUtils.isNotEmpty(mDialogKey) && DialogManager.hasDialogByKey(mDialogKey)) {
			try {
				SmileysManager.replaceAllSmileyCodesByImages(spn, getContext(), DialogManager.getDialogByKey(mDialogKey).getTransport());
			} catch (Exception e) {
				Logger.e("Insert smile error" + e);
			}
		}

		if (StringUtils.isNotEmpty(mSearchStringToHighlight)) {
			// Matching is case-insensitive because both sides are lowercased. E.g. "Hello World"
			// with phrase "world" gives indices 6 to 11, shown black on green.
			int fromIndex = smileyMessage.toLowerCase().indexOf(mSearchStringToHighlight);
			if (fromIndex >= 0) {
				int toIndex = mSearchStringToHighlight.length() + fromIndex;
				if (toIndex <= smileyMessage.length()) {
					spn.setSpan(new BackgroundColorSpan(0xFF00FF00), fromIndex, toIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					spn.setSpan(new ForegroundColorSpan(0xFF000000), fromIndex, toIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
	}

	private int getMarginLinesCount() {
		// Text size code 0 indents three lines; any other code indents two.
		return SettingsManager.getMessegeTextSizeCode() == 0 ? 3 : 2;
	}

	// Builds a group head's text: its own text plus each following item's text on new lines,
	// stopping at the next head or the next preview or rage-face message. E.g. if items 5, 6 and 7
	// exist and 7 is a head, position 5 yields text5 + "\n" + text6. When show_message_id is set,
	// each part is prefixed with its message id.
	private String getMessege(Message curItem, int position) {
		StringBuilder builder = new StringBuilder();
		if (SettingsManager.getBooleanProperty("show_message_id")) {
			builder.append(curItem.getMsgId()).append("   ");
		}
		builder.append(curItem.getText());
		Message innerItem;
		if (position < getCount() - 1) {
			for (int j = position + 1; j < getCount(); j++) {
				innerItem = getItem(j);
				if (innerItem.isNeedShowTime() || innerItem.shouldUploadPreview() || innerItem.shouldUploadMediaPreview() || innerItem.isContainsRageFaces()) {
					break;
				}
				builder.append("\n");
				if (SettingsManager.getBooleanProperty("show_message_id")) {
					builder.append(innerItem.getMsgId()).append("   ");
				}
				builder.append(innerItem.getText());
			}
		}
		return builder.toString();
	}

	private void showAppropriateImageForStatus(ImageView statusImage, int ms) {

		// Status 2 shows an animated sending image, 4 and 10 an error, 6 success, and 3 and 5
		// partial success. 0 and 1 hide the image.
		switch (ms) {

		case 0:
		case 1:
			statusImage.setVisibility(View.GONE);
			break;

		case 2:
			statusImage.setVisibility(View.VISIBLE);
			statusImage.setBackgroundResource(R.anim.message_is_sending);
			// The animation is started through IMplusApp.mHandler rather than inline, and only if
			// the background really is an AnimationDrawable.
			class StartAnimation implements Runnable {
				public void run() {
					if (statusImage == null) {
						return;
					}
					Drawable img = statusImage.getBackground();
					if (img != null) {
						if (img instanceof AnimationDrawable) {
							AnimationDrawable anim = (AnimationDrawable) img;
							anim.start();
						}
					}
				}
			}
			StartAnimation sa = new StartAnimation();
			IMplusApp.mHandler.post(sa);
			break;

		case 4:
		case 10:
			statusImage.setVisibility(View.VISIBLE);
			statusImage.setBackgroundResource(R.drawable.error_msg);
			break;

		case 6:
			statusImage.setVisibility(View.VISIBLE);
			statusImage.setBackgroundResource(R.drawable.success_msg);
			break;

		case 3:
		case 5:
			statusImage.setVisibility(View.VISIBLE);
			statusImage.setBackgroundResource(R.drawable.half_success_msg);
			break;

		default:
			// Unknown statuses clear the background as well as hiding the image.
			statusImage.setBackgroundResource(0);
			statusImage.setVisibility(View.GONE);
			break;
		}

	}

	// System lines hide avatar, nick and time and render italic in the system color. resetAllStyle
	// undoes this on the next bind.
	private void systemMessage(Message curItem, MessageView holder) {
		holder.avatar.setVisibility(View.GONE);
		holder.nick.setVisibility(View.GONE);
		holder.time.setVisibility(View.GONE);
		holder.message.setText(curItem.getText());
		holder.message.setTextColor(system_message_color);
		holder.message.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
	}

	// The buy button is found by id in the row and is created and added only when absent. It sits
	// below the text with a 15 px top margin.
	private void configureBuyOTRMessageView(Message curItem, MessageView holder, View curView) {
		holder.avatar.setVisibility(View.GONE);
		holder.nick.setVisibility(View.GONE);
		holder.time.setVisibility(View.GONE);
		holder.message.setText(curItem.getText());
		holder.message.setTextColor(system_message_color);

		Button buyButton = (Button) curView.findViewById(R.id.buy_otr_message_button);

		if (buyButton == null) {
			buyButton = (Button) ThemeUtils.getInflater(getContext()).inflate(R.layout.buy_otr_button, null);
			buyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The shop opens only while OTR is not yet purchased; otherwise clicks do
					// nothing.
					if (!OTRManager.getInstance().isOTRPurchased()) {
						IAPShopActivity.showBuyItemScreen(IMplusApp.getActiveActivity(), ProductsCode.OTR);
					}
				}
			});

			RelativeLayout messageLayout = (RelativeLayout) curView.findViewById(R.id.message_layout);
			RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			buttonParams.addRule(RelativeLayout.BELOW, R.id.message_text_view);
			buttonParams.setMargins(0, 15, 0, 0);

			messageLayout.addView(buyButton, buttonParams);
		}
	}

	// Restores the defaults that gluing, system lines and previews change, so recycled rows start
	// from the same state.
	private void resetAllStyle(MessageView holder) {
		holder.avatar.setVisibility(View.VISIBLE);
		holder.nick.setVisibility(View.VISIBLE);
		holder.time.setVisibility(View.VISIBLE);
		holder.messageTopPanel.setVisibility(View.VISIBLE);
		holder.message.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		holder.message.setPadding(0, 0, 0, 0);
		holder.message.setTextColor(message_color);
		holder.gluingTime.setVisibility(View.GONE);
		holder.gluintStatusImage.setVisibility(View.GONE);
		holder.messageLayout.setPadding(PADDING_LEFT, 0, 0, 0);
		holder.preview.setVisibility(View.GONE);
		holder.mediapreview.removeAllViews();
		holder.mediapreview.setVisibility(View.GONE);
	}

	public void setCallback(ChatMessageAdapterListener callback) {
		this.callback = callback;
	}

	// Runs from the constructor and can be called again. New values take effect as rows are next
	// bound.
	public void updateStyles() {

		nick_style = SettingsManager.getNickStyle();
		message_style = SettingsManager.getMessageStyle();
		time_style = SettingsManager.getTimeStyle();
		showSmiles = SettingsManager.needShowSmiles();
		layoutPaddingBottom = (int) (SettingsManager.getPaddingMessageStyle() * IMplusApp.RESDENSITY);
		if (isLeadingMarginAvailable)
			isGluingEnabled = SettingsManager.isGluingEnabled();
	}

	public void setDialogKey(String dialogKey) {
		mDialogKey = dialogKey;
	}

	@SuppressLint("DefaultLocale")
	public void setSearchPhraze(String searchString) {
		// Stored lowercased to match the lowercased message text compared in standartMessage.
		mSearchStringToHighlight = searchString.toLowerCase();
	}
}
