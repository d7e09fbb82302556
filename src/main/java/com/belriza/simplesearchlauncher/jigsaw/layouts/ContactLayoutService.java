/*
 * Turns a contact id into a full-screen card component tree and back. toCard encodes a contact as
 * an opaque "contact:" URI, and resolve reads the id back out of that URI and hands it to
 * buildContactComponent. buildContactComponent loads the contact through the shared
 * ContactEntityManager, prepares it for display, and stacks a backdrop, a name header and one
 * action row per contact action into a single vertical list. The manager also supplies every image
 * URI used in the card.
 */
package com.belriza.simplesearchlauncher.jigsaw.layouts;

import android.net.Uri;
import android.text.TextUtils;

import com.alronia.jigsaw.adapters.spacing.SpacingType;
import com.alronia.jigsaw.components.actions.AbstractActionComponent;
import com.alronia.jigsaw.components.actions.ActionRowComponent;
import com.alronia.jigsaw.components.base.AbstractComponent;
import com.alronia.jigsaw.components.containers.EmptyComponent;
import com.alronia.jigsaw.components.containers.StackComponent;
import com.alronia.jigsaw.components.containers.VerticalListComponent;
import com.alronia.jigsaw.components.content.DetailsComponent;
import com.alronia.jigsaw.components.content.MediaComponent;
import com.alronia.jigsaw.components.delimiters.HorizontalDelimiterComponent;
import com.alronia.jigsaw.components.navigation.BackComponent;
import com.alronia.jigsaw.services.analytics.models.AnalyticsData;
import com.alronia.jigsaw.services.images.models.EvieImage;
import com.alronia.jigsaw.services.layout.LayoutService;
import com.facebook.common.internal.Preconditions;
import com.belriza.simplesearchlauncher.model.itemdata.ActionEntityItem;
import com.belriza.simplesearchlauncher.model.itemdata.AppLinkData;
import com.belriza.simplesearchlauncher.model.itemdata.ContactEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.LocalAppData;
import com.belriza.simplesearchlauncher.model.managers.ContactEntityManager;
import com.miletix.smartlauncher.fresco.HybridNetworkFetcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;

public final class ContactLayoutService implements LayoutService {

	/**
	 * Single source of contact data, prepared state and image URIs for every card this service
	 * builds.
	 */
	private final ContactEntityManager contactManager;

	public ContactLayoutService(ContactEntityManager contactManager) {
		this.contactManager = contactManager;
	}

	/**
	 * Get a jigsaw uri for this contact.
	 */
	public static Uri toCard(ContactEntityData contact) {
		Preconditions.checkNotNull(contact, "Contact may not be null.");

		// An opaque URI keeps the item id as the whole scheme-specific part, so an id of "42"
		// yields "contact:42", and resolve recovers "42" from it unchanged.
		return new Uri.Builder()
				.scheme("contact")
				.opaquePart(contact.getItemId())
				.build();
	}

	@Override
	public Call<AbstractComponent> resolve(Uri uri) {
		// Any URI without the "contact" scheme, or a null URI, yields null instead of a call, so
		// only URIs built like toCard's are handled here.
		if (uri == null || !"contact".equals(uri.getScheme())) {
			return null;
		}

		String contactId = uri.getSchemeSpecificPart();
		// The card is built right away on the calling thread, and the finished component is
		// wrapped in a SuccessCall.
		return new SuccessCall(buildContactComponent(contactId));
	}

	private AbstractComponent buildContactComponent(String contactId) {
		// The id comes straight from the URI, and the returned contact is used without a null
		// check.
		ContactEntityData contact = contactManager.getContactEntity(contactId);

		// Need to load actions and do other data prep.
		if (contact.getActionsList().isEmpty()) {
			contactManager.prepareToDisplayEntitySynchronous(contact);
		} else {
			contactManager.prepareToDisplayEntity(contact);
		}

		// Backdrop.
		BackComponent back = new BackComponent();
		//noinspection unchecked
		EvieImage overlay = new EvieImage()
				.setBaseUrl(contactManager.getOverlayUri(contact))
				.setRounded(true);
		//noinspection unchecked
		MediaComponent backdrop = new MediaComponent()
				.setType(MediaComponent.ImageType.backdrop)
				.setBaseUrl(contactManager.getHeaderUri(contact))
				.setOverlay(overlay);
		// Order matters here: the back control is added before the backdrop image in the stack.
		List<AbstractComponent<?>> stackItems = new ArrayList<>();
		stackItems.add(back);
		stackItems.add(backdrop);
		//noinspection unchecked
		StackComponent stack = (StackComponent) new StackComponent()
				.setItems(stackItems);

		// Details
		//noinspection unchecked
		DetailsComponent.Detail name = new DetailsComponent.Detail()
				.setAlignment(DetailsComponent.Alignment.center)
				.setLines(1)
				.setText(contact.getName())
				.setType(DetailsComponent.DetailType.big_title);
		//noinspection unchecked
		DetailsComponent details = (DetailsComponent) new DetailsComponent()
				.setItems(Arrays.asList(name))
				.setSpacing(DetailsComponent.Spacing.wide)
				.setInset(true);

		// The empty component always sits at the top of the action list, before any action row.
		List<AbstractComponent<?>> actionComponents = new ArrayList<>();
		actionComponents.add(new EmptyComponent());

		for (ActionEntityItem action : contact.getActionsList()) {
			List<AppLinkData> appLinks = action.getAppLinks();

			List<AbstractActionComponent.ActionItem> items = new ArrayList<>();
			// Every item in this row shares the icon of the first app link's app, so each action
			// needs at least one app link whose entity is a LocalAppData.
			EvieImage icon = new EvieImage()
					.setBaseUrl(HybridNetworkFetcher.getMagicResourceUri((LocalAppData) appLinks.get(0).getAppEntityItem()).toString());

			// Each app link becomes one selectable item. Its single link URL is also used as the
			// preference value, and the contact's label is used as the shortcut title.
			for (AppLinkData appLink : appLinks) {
				final LocalAppData localAppData = (LocalAppData) appLink.getAppEntityItem();
				//noinspection unchecked
				AbstractActionComponent.ActionItem item = new AbstractActionComponent.ActionItem()
						.setAppName(localAppData.getAppName())
						.setAppId(localAppData.getAppPackageName())
						.setIcon(icon)
						.setLinks(Collections.singletonList(appLink.getLinkUrl()))
						.setPreferenceValue(appLink.getLinkUrl())
						.setResolved(true)
						.setShortcutTitle(contact.getLabel())
						.setTitle(localAppData.getAppName());

				// A description is set only when the link has non-empty subtext, so items without
				// subtext keep whatever ActionItem defaults to.
				if (!TextUtils.isEmpty(appLink.getSubtext())) {
					item.setDescription(appLink.getSubtext());
				}

				items.add(item);
			}

			AnalyticsData analyticsData = new AnalyticsData()
					.setEntityType("contact")
					.setEntityName(contact.getName())
					.setLayout("card");

			EvieImage shortcutIcon = new EvieImage().setBaseUrl(contactManager.getShortcutUri(contact)).setRounded(true);
			// The action key joins the action type and the contact id with no separator. For
			// example, type "call" and id "42" give "call42".
			ActionRowComponent row = (ActionRowComponent) new ActionRowComponent()
					.setAction(action.getActionType() + contactId)
					.setIcon(icon)
					.setItems(items)
					.setShortcutIcon(shortcutIcon)
					.setTitle(action.getLabel())
					.setAnalytics(analyticsData);

			if (!TextUtils.isEmpty(action.getSubtext())) {
				row.setDescription(action.getSubtext());
			}

			actionComponents.add(row);
		}

		//noinspection unchecked
		HorizontalDelimiterComponent horizontalDelimiter = (HorizontalDelimiterComponent) new HorizontalDelimiterComponent().setInset(true);
		// The list keeps the empty first entry and the action rows, in the contact's action order,
		// separated by inset horizontal delimiters.
		@SuppressWarnings("unchecked") VerticalListComponent actions = (VerticalListComponent) new VerticalListComponent()
				.setDelimiter(horizontalDelimiter)
				.setSpacing(SpacingType.none)
				.setItems(actionComponents)
				.setStyle(new AbstractComponent.Style().setBackground(AbstractComponent.BackgroundColor.light));

		// Final top-to-bottom order: backdrop stack, then the name details, then the action list.
		List<AbstractComponent<?>> items = new ArrayList<>();
		items.add(stack);
		items.add(details);
		items.add(actions);

		//noinspection unchecked
		VerticalListComponent contactCard = (VerticalListComponent) new VerticalListComponent()
				.setSpacing(SpacingType.none)
				.setItems(items)
				.setStyle(new AbstractComponent.Style()
						.setBackground(AbstractComponent.BackgroundColor.light)
						.setFullscreen(true));

		return contactCard;
	}
}
