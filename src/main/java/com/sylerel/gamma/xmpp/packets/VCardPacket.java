/*
 * Extends the Smack vCard with custom values (an a2p flag, geolocation, lock state, revision, key
 * credential details and a list of forms) and parses them, together with the standard vCard
 * elements, from server XML. VCardProvider walks pull-parser events, dispatching each top-level
 * child by tag name. Compound elements run an inner loop until the end tag at the depth recorded
 * on entry. Children without a case are stored as plain vCard fields. The parser leaves custom
 * values in public fields, and keepCustomFields copies them back into vCard fields so a saved card
 * still carries them.
 */
package com.sylerel.gamma.xmpp.packets;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.sylerel.gamma.data.model.ContactCard;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class VCardPacket extends VCard {
	public String  keyCredential = null;
	public boolean keyRequired = false;
	public boolean isa2p = false;
	/**
	 * Defaults of 1 for keySpec and keyRevision survive when KEY lacks those children or their
	 * text is not an integer.
	 */
	public int     keySpec = 1;
	public int     geolocation = 0;
	public int     keyRevision = 1;
	public String  revision = null;
	/**
	 * Each entry reuses ContactCard: givenName holds the form id, familyName its name,
	 * organization its ligature.
	 */
	public List<ContactCard> forms = new ArrayList<ContactCard>();
	public boolean locked = false;

	/**
	 * Puts the custom fields the provider read back as vCard fields, so that saving a loaded vCard
	 * keeps them.
	 */
	public final void keepCustomFields() {
		// Values are written as "true"/"false" or decimal text, which is exactly what the parser
		// turns back into these fields.
		setField("ISA2P", String.valueOf(isa2p));
		setField("GEOLOCATION", String.valueOf(geolocation));
		setField("ISLOCKED", String.valueOf(locked));
		if (revision != null) setField("REV", revision);
		// The credential is escaped before being wrapped in markup; the true flag lets the
		// assembled child elements be written as they are. TYPE appears only when required,
		// matching the parser, which sets keyRequired only for the text "required".
		if (keyCredential != null)
			setField("KEY", "<CRED>" + StringUtils.escapeForXmlText(keyCredential) + "</CRED>" + (keyRequired ? "<TYPE>required</TYPE>" : "")
					+ "<KEYSPEC>" + keySpec + "</KEYSPEC><KEYREV>" + keyRevision + "</KEYREV>", true);
	}

	public static final class VCardProvider extends IQProvider {
		/**
		 * Only these tag names become the phone type suffix; other flags inside TEL, such as WORK,
		 * are skipped.
		 */
		private static final String[] phoneTypes = { "VOICE", "FAX", "PAGER", "MSG", "CELL", "VIDEO", "BBS", "MODEM", "ISDN", "PCS", "PREF" };
		private static final String[] addressFields = { "POSTAL", "PARCEL", "DOM", "INTL", "PREF", "POBOX", "EXTADR", "STREET", "LOCALITY", "REGION", "PCODE", "CTRY", "FF" };

		@Override public final Element parse(final XmlPullParser parser, final int initialDepth) throws IOException, XmlPullParserException {return parseVCard(parser, initialDepth);}
		/**
		 * Returns once the closing tag of the vCard element itself is reached; values absent from
		 * the XML keep their field defaults.
		 */
		private static VCardPacket parseVCard(final XmlPullParser parser, final int initialDepth) throws IOException, XmlPullParserException {
			final VCardPacket vCard = new VCardPacket();
			String name = null;
			// name keeps the most recent start tag so the TEXT case below knows which field the
			// text belongs to.
			loop: while(true){switch(parser.next()){
				case XmlPullParser.START_TAG : name = parser.getName();
					fields: switch(name){
						// Only the exact text "true" sets the flag; anything else, including
						// "TRUE", gives false.
						case "ISA2P" : vCard.isa2p = parser.nextText().equals("true"); break;
						// Unparsable text is logged and geolocation stays at its previous value, 0
						// for a fresh card.
						case "GEOLOCATION" : try { vCard.geolocation = Integer.parseInt(parser.nextText()); } catch (NumberFormatException ex) { Log.e("gamma.VCardPacket", ex.getMessage()); } break;
						case "REV" : vCard.revision = parser.nextText(); break;
						case "KEY" : {
							// The depth of the KEY start tag matches that of its own end tag, so
							// end tags of nested children do not stop the inner loop.
							final int depth = parser.getDepth();
							String tag, text;
							while(true){switch(parser.next()){
								// Each child is read whole by nextText, which also consumes its
								// end tag.
								case XmlPullParser.START_TAG : tag = parser.getName(); text = parser.nextText();
									switch(tag){
										case "CRED" : vCard.keyCredential = text; break;
										case "TYPE" : vCard.keyRequired = text.equals("required"); break;
										case "KEYSPEC" : try { vCard.keySpec = Integer.parseInt(text); } catch (NumberFormatException ex) { Log.e("gamma.VCardPacket", ex.getMessage()); } break;
										case "KEYREV" : try { vCard.keyRevision = Integer.parseInt(text); } catch (NumberFormatException ex) { Log.e("gamma.VCardPacket", ex.getMessage()); } break;
									}
									break;
								case XmlPullParser.END_TAG : if (parser.getDepth() == depth) break fields;
							}}
						}
						case "soprano-forms" : {
							final int depth = parser.getDepth();
							while(true){switch(parser.next()){
								case XmlPullParser.START_TAG:
									switch(parser.getName()) {
										case "form":
											final int formDepth = parser.getDepth();
											String id = null, formName = null, ligature = null;
											formLoop: while(true){switch(parser.next()){
												case XmlPullParser.START_TAG :
													switch(parser.getName()){
														case "id" : id = parser.nextText(); break;
														case "name" : formName = parser.nextText(); break;
														case "ligature" : ligature = parser.nextText(); break;
													}
													break;
												case XmlPullParser.END_TAG :
													if (parser.getDepth() == formDepth) {
														// Forms missing an id or a name are dropped; a
														// missing ligature is stored as null.
														if(id != null && formName != null) {
															// only the first form with a given id is kept
															ContactCard matchedForm = null;
															// The match ignores case, so ids "abc" and "ABC"
															// count as the same form and the later one is
															// discarded.
															for (final ContactCard form : vCard.forms)
																if (form.givenName.equalsIgnoreCase(id)) { matchedForm = form; break; }
															if (matchedForm == null) {
																matchedForm = new ContactCard();
																matchedForm.givenName = id;
																matchedForm.familyName = formName;
																matchedForm.organization = ligature;
																vCard.forms.add(matchedForm);
															}
														}
														break formLoop;
													}
											}}
											break;
									}
									break;
								case XmlPullParser.END_TAG:
									if (parser.getDepth() == depth) break fields;
							}}
						}
						case "N" : {
							final int depth = parser.getDepth();
							while(true){switch(parser.next()){
								case XmlPullParser.START_TAG :
									switch(parser.getName()) {
										case "FAMILY" : vCard.setLastName(parser.nextText()); break;
										case "GIVEN" : vCard.setFirstName(parser.nextText()); break;
										case "MIDDLE" : vCard.setMiddleName(parser.nextText()); break;
										case "PREFIX" : vCard.setPrefix(parser.nextText()); break;
										case "SUFFIX" : vCard.setSuffix(parser.nextText()); break;
									}
									break;
								case XmlPullParser.END_TAG : if (parser.getDepth() == depth) break fields;
							}}
						}
						case "ORG" : {
							final int depth = parser.getDepth();
							while(true){
								switch(parser.next()){
									case XmlPullParser.START_TAG :
										switch(parser.getName()) {
											case "ORGNAME": vCard.setOrganization(parser.nextText()); break;
											case "ORGUNIT": vCard.setOrganizationUnit(parser.nextText()); break;
										}
										break;
									case XmlPullParser.END_TAG : if (parser.getDepth() == depth) break fields;
								}
							}
						}
						case "TEL" : {
							// sfx ends up as the last listed type seen before NUMBER. For example,
							// WORK, CELL, NUMBER 123 calls setPhoneWork("CELL", "123").
							String sfx = null;
							boolean isHome = false;
							final int depth = parser.getDepth();
							while(true){switch(parser.next()){
								case XmlPullParser.START_TAG :
									final String tag = parser.getName();
									// continue restarts the inner while loop, so HOME only sets
									// the flag. It must come before NUMBER to route the number to
									// home.
									if ("HOME".equals(tag)) { isHome = true; continue; }
									if ("NUMBER".equals(tag)) {
										// A NUMBER with no preceding type tag is filed as VOICE.
										if (StringUtils.isNullOrEmpty(sfx)) sfx = "VOICE";
										if (isHome) vCard.setPhoneHome(sfx, parser.nextText());
										else vCard.setPhoneWork(sfx, parser.nextText());
										continue;
									}
									for (final String phoneType : phoneTypes) if (phoneType.equals(tag)) sfx = tag;
									break;
								case XmlPullParser.END_TAG : if (parser.getDepth() == depth) break fields;
							}}
						}
						case "ADR" : {
							boolean home = false;
							final int depth = parser.getDepth();
							while(true){switch(parser.next()){
								case XmlPullParser.START_TAG : final String tag = parser.getName();
									// HOME only affects fields after it; fields read before it
									// have already gone to the work address. Flag tags like POSTAL
									// are read with nextText and stored with their text, usually
									// empty.
									if ("HOME".equals(tag)) { home = true; continue; }
									for (final String addressField : addressFields)
										if (addressField.equals(tag))
											if (home) vCard.setAddressFieldHome(tag, parser.nextText());
											else vCard.setAddressFieldWork(tag, parser.nextText());
									break;
								case XmlPullParser.END_TAG : if (parser.getDepth() == depth) break fields;
							}}
						}
						case "EMAIL" : {
							// Addresses default to home; a WORK tag switches only USERID elements
							// that follow it.
							boolean home = true;
							final int depth = parser.getDepth();
							while(true){switch(parser.next()){
								case XmlPullParser.START_TAG :
									switch(parser.getName()) {
										case "WORK" : home = false; break;
										case "USERID" : if (home) vCard.setEmailHome(parser.nextText()); else vCard.setEmailWork(parser.nextText()); break;
									}
									break;
								case XmlPullParser.END_TAG : if (parser.getDepth() == depth) break fields;
							}}
						}
						case "NICKNAME" : vCard.setNickName(parser.nextText()); break;
						case "JABBERID" : vCard.setJabberId(parser.nextText()); break;
						case "PHOTO" : {
							final int depth = parser.getDepth();
							String avatar = null, type = null;
							while(true){switch(parser.next()){
								case XmlPullParser.START_TAG :
									switch(parser.getName()) {
										case "BINVAL" : avatar = parser.nextText(); break;
										case "TYPE" : type = parser.nextText(); break;
									}
									break;
								// The avatar is set only when both BINVAL and TYPE were present;
								// otherwise the photo is dropped silently.
								case XmlPullParser.END_TAG : if (parser.getDepth() == depth) { if (avatar != null && type != null) vCard.setAvatar(avatar, type); break fields; }
							}}
						}
						case "ISLOCKED" : vCard.locked = parser.nextText().equals("true"); break;
					}
					// Every case, including the inner loops leaving through break fields, lands
					// here and returns to the outer loop.
					break;
				// Text one level below the vCard element is text inside a top-level child that no
				// case consumed. For example, an FN element containing Ann gives setField("FN",
				// "Ann"). Whitespace between top-level children sits at initialDepth and is
				// ignored.
				case XmlPullParser.TEXT : if (initialDepth + 1 == parser.getDepth()) vCard.setField(name, parser.getText()); break;
				// An end tag at initialDepth is the vCard element's own closing tag, which ends
				// parsing.
				case XmlPullParser.END_TAG : if (parser.getDepth() == initialDepth) break loop;
			}}
			return vCard;
		}
	}
}
