/*
 * Keeps emoticon tables for many chat networks and returns the one that matches a one-character
 * transport code. It also holds tables that turn a description into an Android drawable id and a
 * rage-face code into an image address. Each table is an array of {description, code} pairs: the
 * code is the text typed in a message, and the description is a key that fillResources resolves to
 * an image. initStorage must run before the by-transport getters; it registers every array under a
 * set name in two tables inside allSmileysMaps and fills the rage-face address table.
 * getSmileysSetKey turns the character into the set name that both getters look up.
 */
package de.evrizo.im.util;

import de.evrizo.impluslite.R;

import java.util.Hashtable;

/**
 * The pair arrays below are static, so every instance shares them, while allSmileysMaps,
 * rageFacesUrlMaping and smilesLoaded belong to each instance. A second SmileysStorage needs its
 * own initStorage call, and its tables then hold references to the same arrays. A caller that
 * writes into an array returned by a getter therefore changes it for all instances.
 */
public class SmileysStorage {
	
	/**
	 * Pairs are {description, code}, grouped by description so one description can own several
	 * codes, e.g. amused for both ":)" and ":-)". Reached through the DESCR_SMILE table under
	 * "YAHOO" when the transport is 'Y'. In Java source "\\" is one backslash and "\"" one double
	 * quote, so ":\\" is the two-character code colon-backslash and the last code ":-\"" is colon,
	 * hyphen, quote; keep the escapes when editing such codes.
	 */
	private static String[][] desc_smile_YAHOO = {{"ablush", ":$"}, {"ablush", ":\\"}, {"amused", ":)"},
			{"amused", ":-)"}, {"angel", "(A)"}, {"angel", "O:-)"}, {"angry", "X("}, {"angry", "X-("}, {"angry", "X-)"},
			{"badill", "(:|"}, {"badill", "+O("}, {"beer", "*BEER*"}, {"broken_heart", "=(("}, {"call", ":-C"},
			{"clap", "=D>"}, {"clever", ":-B"}, {"clown", ":O)"}, {"confused", ":-/"}, {"cool", "B-)"},
			{"cowboy", "<):)"}, {"crying", ":(("}, {"day_dreaming", "8->"}, {"devil", "(6)"}, {"devil", ">:)"},
			{"donotchat", "[-("}, {"dont_see", "X_X"}, {"drooling", "=P~"}, {"dull", "8-}"}, {"eyebrow", "/:)"},
			{"eyelashes", ";;)"}, {"fingerdown", ":-Q"}, {"fingerup", ":-BD"}, {"heart", "(L)"}, {"hello", "(H)"},
			{"hello", ":-H"}, {"hug", ">:D<"}, {"hurry", ":!!"}, {"hypnotized", "@-)"}, {"inlove", ":X"},
			{"kiss", ":-*"}, {"laughing", ":))"}, {"laughing", ":-))"}, {"baring_teeth", ":-D"}, {"baring_teeth", ":D"},
			{"liar", ":^O"}, {"lips", "(K)"}, {"loser", "L-)"}, {"nail_biting", ":-SS"}, {"on_phone", ":)]"},
			{"party", "*DANCE*"}, {"party", "<:-P"}, {"puke", ":-&"}, {"rock_on", "\\M/"}, {"rofl", "=))"},
			{"rollig_eyes", "8-|"}, {"rose", "@}->--"}, {"sad", ":("}, {"sigh", ":-<"}, {"silent", ":-$"},
			{"sleepy", "|-)"}, {"sleepy", "I-)"}, {"smug", ":->"}, {"straight", ":|"}, {"surprised", ":-O"},
			{"talk_hand", "=;"}, {"think", ":-?"}, {"timeout", ":-T"}, {"tongueout", ":-P"}, {"tongueout", ">:P"},
			{"waiting", ":-W"}, {"wasntme", "^#(^"}, {"whew", "#:-S"}, {"whew", "#-O"}, {"wink", ";)"},
			{"wits_end", "~X("}, {"worried", ":-S"}, {"worried", ":-S"}, {"listeningmusic", ":-\""}};
	
	/**
	 * Reached under "ICQ" for transport 'I'; smile_desc_ICQ holds these same 26 pairs in the same
	 * order, so both directions see one list. Codes may contain spaces, as "*THUMBS UP*" and "*IN
	 * LOVE*" do, so they only match text that has the space too. Several descriptions here, such
	 * as nothingtosay, blinking and gross, have no image of their own: fillResources points them
	 * at smiley_stright, smiley_wink and smiley_sick.
	 */
	private static String[][] desc_smile_ICQ = {{"surprised", "=-O"}, {"angel", "O:-)"}, {"nothingtosay", ":-$"},
			{"sad", ":-("}, {"smile", ":-)"}, {"blinking", ";-)"}, {"cool", "8-)"}, {"tongueout", ":-P"},
			{"listeningmusic", "[:-}"}, {"laughing", "*JOKINGLY*"}, {"fallingasleep", "*TIRED*"}, {"crying", ":'-("},
			{"gross", ":-!"}, {"kiss", "*KISSING*"}, {"stop", "*STOP*"}, {"kiss", ":-{}"}, {"blushing", ":-["},
			{"devil", "]:->"}, {"rose", "@}->--"}, {"cantchat", ":-X"}, {"bomb", "@="}, {"mad", ":-\\"},
			{"thumbsup", "*THUMBS UP*"}, {"drinking", "*DRINK*"}, {"lol", ":-D"}, {"inlove", "*IN LOVE*"}};
	
	/**
	 * Reached under "ODN" for transport 'O'. Most codes are letters in parentheses, and the same
	 * code can mean different things in different sets. "(H)" is cool here and in
	 * desc_smile_MSN_JABBER, hello in desc_smile_YAHOO and heart in desc_smile_SKYPE. The image a
	 * message shows therefore depends on which set getSmileysSetKey picks for its transport.
	 */
	private static String[][] desc_smile_ODN = {{"amused", ":-)"}, {"sad", ":-("}, {"wink", ";-)"}, {"laughing", ":-D"},
			{"evil", "^O)"}, {"worried", ":-S"}, {"eyebrow", "*-)"}, {"annoyed", ":-|"}, {"angry", "8OI"},
			{"crying", ":'("}, {"tongueout", ":-P"}, {"ablush", ":-$"}, {"surprised", ":-O"}, {"yawn", "|-)"},
			{"wasntme", "(CH)"}, {"inlove", "(LO)"}, {"sleepy", "|-("}, {"cool", "(H)"}, {"nail_biting", "(HU)"},
			{"wondering", "(TR)"}, {"wits_end", "(MD)"}, {"happy", "(FR)"}, {"think", "(DT)"}, {"fingerup", "(Y)"},
			{"fingerdown", "(N)"}, {"heart", "(L)"}, {"broken_heart", "(U)"}, {"lips", "(K)"}, {"rose", "(F)"},
			{"star", "(*)"}, {"cake", "(^)"}, {"beer", "(B)"}, {"cocktail", "(D)"}, {"coffee", "(CC)"},
			{"pizza", "(PI)"}, {"money", "($)"}, {"music", "(NT)"}, {"email", "(E)"}, {"moon", "(S)"}};
	
	/**
	 * Reached under "YANDEX" for transport 'X'. Word codes are upper case between colons, such as
	 * ":SUN:" and ":BROKENHEART:". The code ">:-)" is angry here, while desc_smile_AOL and
	 * desc_smile_DEFAULT call it devil; devil here owns ">:->" and "]:->" instead. The bayan
	 * description has its own drawable in fillResources, smiley_bayan.
	 */
	private static String[][] desc_smile_YANDEX = {{"amused", ":-)"}, {"wink", ";-)"}, {"tongueout", ":-P"},
			{"rose", "@}->--"}, {"cool", "B-)"}, {"surprised", ":-O"}, {"disappointed", ":-$"}, {"laughing", ":-D"},
			{"sad", ":-("}, {"crying", ":'-("}, {"yawn", ":-@"}, {"ablush", ":-["}, {"donotchat", ":-X"},
			{"confused", "O_O"}, {"angry", ">:-)"}, {"devil", ">:->"}, {"devil", "]:->"}, {"worried", ";-("},
			{"angel", "O:-)"}, {"inlove", "<3"}, {"kiss", ":-*"}, {"broken_heart", ":BROKENHEART:"},
			{"money", ":MONEY:"}, {"straight", ":-|"}, {"wait", ":WAIT:"}, {"call", ":TELEPHONE:"},
			{"fingerup", "(+1)"}, {"fingerdown", "(-1)"}, {"bayan", "[:]||[:]"}, {"cake", ":CAKE:"},
			{"coffee", ":COFFEE:"}, {"beer", "|~|D"}, {"sun", ":SUN:"}, {"wet", ":WET:"}, {"rain", ":RAIN:"},
			{"cold", ":COLD:"}, {"bomb", "@="}, {"star", ":STAR:"}, {"moon", ":MOON:"}, {"earth", ":EARTH:"},
			{"music", "[:-}"}, {"lamp", ":IDEA:"}};
	
	/**
	 * Reached under "AOL" for transport 'A'. Entries are sorted by description, ablush through
	 * yawn, so the codes of one description sit together, e.g. angry ">:-O" then ">:O".
	 * smile_desc_AOL holds exactly these 27 pairs, reordered with the longest code first.
	 */
	private static String[][] desc_smile_AOL = {{"ablush", ":-["}, {"amused", ":-)"}, {"angel", "O:-)"},
			{"angry", ">:-O"}, {"angry", ">:O"}, {"badill", ":-&"}, {"beer", "*BEER*"}, {"clever", ":-B"},
			{"crying", ":'("}, {"devil", ">:-)"}, {"devil", "]:->"}, {"donotchat", ":-X"},
			{"fingerdown", "*THUMBS DOWN*"}, {"fingerup", "*THUMBS UP*"}, {"heart", "<3"}, {"hello", "8-)"},
			{"laughing", ":-D"}, {"lips", ":-*"}, {"party", "<:-P"}, {"rose", "@}->--"}, {"sad", ":-("},
			{"straight", ":-|"}, {"surprised", "=-O"}, {"tongueout", ":-P"}, {"wink", ";-)"}, {"worried", ":-S"},
			{"yawn", "*YAWN*"}};
	
	/**
	 * Reached under "FACEBOOK" for transport 'F'. Case and nose variants are separate entries:
	 * surprised owns ":-O", ":O", ":-o" and ":o", and tongueout owns ":-P", ":P" and "=P". clever
	 * and cool split by the mouth sign, "8-)" for clever and "8-|" for cool, each with B and
	 * no-nose forms.
	 */
	private static String[][] desc_smile_FACEBOOK = {{"angel", "O:-)"}, {"angel", "O:)"}, {"angry", ">:("},
			{"angry", ">:O"}, {"devil", "3:-)"}, {"devil", "3:)"}, {"smile", ":-)"}, {"smile", ":)"}, {"smile", ":]"},
			{"smile", "=)"}, {"sad", ":-("}, {"sad", ":("}, {"sad", ":["}, {"sad", "=("}, {"surprised", ":-O"},
			{"surprised", ":O"}, {"surprised", ":-o"}, {"surprised", ":o"}, {"laughing", ":-D"}, {"laughing", ":D"},
			{"laughing", "=D"}, {"tongueout", ":-P"}, {"tongueout", ":P"}, {"tongueout", "=P"}, {"wink", ";-)"},
			{"wink", ";)"}, {"kiss", ":-*"}, {"kiss", ":*"}, {"clever", "8-)"}, {"clever", "8)"}, {"clever", "B-)"},
			{"clever", "B)"}, {"cool", "8-|"}, {"cool", "8|"}, {"cool", "B-|"}, {"cool", "B|"}, {"confused", "o.O"},
			{"confused", "O.o"}, {"crying", ":'("}, {"heart", "<3"}, {"fingerup", "(y)"}};
	
	/**
	 * Reached under "VKONTAKTE" for transport '4' or 'V'; both characters lead here. It has twelve
	 * pairs with one code each; ":-\\" is colon, hyphen, backslash and belongs to confused.
	 * smile_desc_VKONTAKTE holds the same pairs with "@}->--" moved to the front and laughing ":D"
	 * moved to the end.
	 */
	private static String[][] desc_smile_VKONTAKTE = {{"amused", ":-)"}, {"wink", ";-)"}, {"laughing", ":D"},
			{"sad", ":-("}, {"tongueout", ":-P"}, {"crying", ":'("}, {"confused", ":-\\"}, {"surprised", "=-O"},
			{"donotchat", ":-X"}, {"ablush", ":-["}, {"kiss", ":-*"}, {"rose", "@}->--"}};
	
	/**
	 * The fallback set: getSmileysSetKey starts from "DEFAULT" and keeps it for any character it
	 * does not test, lower-case letters included, so 'y' lands here rather than on the "YAHOO"
	 * arrays. It is sorted by description like desc_smile_AOL, with long and short forms side by
	 * side, e.g. crying ":'-(" and ":'(".
	 */
	private static String[][] desc_smile_DEFAULT = {{"ablush", ":-["}, {"amused", ":)"}, {"amused", ":-)"},
			{"angel", "O:-)"}, {"angry", ">:O"}, {"angry", ">:-O"}, {"angry", "X("}, {"angry", "X-("},
			{"badill", ":-&"}, {"beer", "*BEER*"}, {"broken_heart", "</3"}, {"clever", ":-B"}, {"confused", ":/"},
			{"crying", ":'-("}, {"crying", ":'("}, {"devil", "]:->"}, {"devil", "}:)"}, {"devil", ">:-)"},
			{"donotchat", ":-#"}, {"donotchat", ":-X"}, {"fingerdown", "*THUMBS DOWN*"}, {"fingerup", "*THUMBS UP*"},
			{"heart", "*HEART*"}, {"heart", "<3"}, {"hello", "8-)"}, {"hello", "B-)"}, {"laughing", ":D"},
			{"laughing", ":-D"}, {"lips", ":*"}, {"lips", ":-*"}, {"party", "*DANCE*"}, {"party", "<:O)"},
			{"party", "<:-P"}, {"rose", "@}->--"}, {"sad", ":("}, {"sad", ":-("}, {"straight", ":-/"},
			{"surprised", ":O"}, {"surprised", ":-O"}, {"surprised", "=-O"}, {"surprised", "=O"}, {"tongueout", ":P"},
			{"tongueout", ":-P"}, {"wince", ">.<"}, {"wink", ";)"}, {"wink", ";-)"}, {"worried", ":S"},
			{"worried", ":-S"}, {"yawn", "*YAWN*"}};
	
	/**
	 * Reached under "GOOGLE" for transport 'G'. smile_desc_GOOGLE holds these 13 pairs in the same
	 * order. angry uses a lower-case "x-(", which is a different string from the "X-(" in
	 * desc_smile_YAHOO.
	 */
	private static String[][] desc_smile_GOOGLE = {{"amused", ":)"}, {"amused", ":-)"}, {"laughing", ":D"},
			{"wink", ";)"}, {"crying", ":'("}, {"surprised", ":-o"}, {"confused", ":-/"}, {"angry", "x-("},
			{"sad", ":("}, {"cool", "B-)"}, {"tongueout", ":P"}, {"heart", "<3"}, {"straight", ":-|"}};
	
	/**
	 * Reached under "MSN_JABBER" for transport 'J' and for 'M'. Several codes here are lower case,
	 * "(fm)", "(jk)", "(ff)", "(lol)" and "(brb)", while smile_desc_MSN_JABBER writes them "(FM)",
	 * "(JK)", "(FF)", "(LOL)" and "(BRB)". The two arrays of this set therefore hold different
	 * strings for these descriptions. Descriptions such as alien, ghost, ninja and vampire each
	 * have their own drawable in fillResources.
	 */
	private static String[][] desc_smile_MSN_JABBER = {{"ablush", ":$"}, {"alien", ":8)"}, {"amused", ":)"},
			{"angel", "(A)"}, {"angry", ":@"}, {"annoyed", ":-\\"}, {"badill", "+o("}, {"baring_teeth", "8o|"},
			{"beer", "(B)"}, {"clever", "8-|"}, {"confused", ";-\\"}, {"cool", "(H)"}, {"crying", ":'("},
			{"devil", "(6)"}, {"donotchat", ":-#"}, {"dull", ":^)"}, {"envy", "(V)"}, {"fingerdown", "(N)"},
			{"fingerup", "(Y)"}, {"flirt_male", "(fm)"}, {"freezing", ":'|"}, {"ghost", "(BOO)"}, {"groucho", "(jk)"},
			{"heart", "(L)"}, {"inlove", ":]"}, {"kiss", "(ff)"}, {"laughing", "(lol)"}, {"laughing", ":D"},
			{"lips", "(K)"}, {"ninja", "(J)"}, {"party", "<o)"}, {"princess", ":}"}, {"punch", "*|"},
			{"rofl", "(rofl)"}, {"rose", "(F)"}, {"sad", ":("}, {"secret", ":-*"}, {"sleepy", "|-)"}, {"smirk", "^o)"},
			{"straight", ":|"}, {"surprised", ":O"}, {"surprised", ":-O"}, {"think", "*-)"}, {"tongueout", ":P"},
			{"vampire", ":["}, {"wait", "(brb)"}, {"wasntme", "8-)"}, {"wink", ";)"}, {"worried", ":S"},
			{"worried", ":-S"}};
	
	/**
	 * Reached under "SKYPE" for transport 'K' and for 'B'. Most codes are lower-case words in
	 * parentheses, such as "(blush)" and "(beer)", while smile_desc_SKYPE spells the same words in
	 * upper case, "(BLUSH)" and "(BEER)". heart owns "(H)" and "(inlove)". dance owns "\\O/",
	 * which in Java source is backslash, O, slash.
	 */
	private static String[][] desc_smile_SKYPE = {{"ablush", "(blush)"}, {"ablush", ":$"}, {"amused", ":)"},
			{"amused", ":-)"}, {"angel", "(angel)"}, {"angry", "(angry)"}, {"angry", ":@"}, {"badill", "(:|"},
			{"badill", "(sweat)"}, {"bandit", "(bandit)"}, {"beer", "(beer)"}, {"bow", "(bow)"},
			{"broken_heart", "(U)"}, {"cake", "(^)"}, {"call", "(call)"}, {"chuckle", "(chuckle)"}, {"clap", "(clap)"},
			{"clever", "(nerd)"}, {"clever", "8-|"}, {"clock", "(O)"}, {"cocktail", "(D)"}, {"coffee", "(coffee)"},
			{"cool", "8-)"}, {"crying", ";("}, {"dance", "(dance)"}, {"dance", "\\O/"}, {"devil", "(devil)"},
			{"doh", "(doh)"}, {"donotchat", ":X"}, {"dull", "|-("}, {"email", "(e)"}, {"emo", "(emo)"},
			{"envy", "(envy)"}, {"evil", "]:)"}, {"facepalm", "(facepalm)"}, {"film", "(~)"}, {"fingerdown", "(N)"},
			{"fingerscrossed", "(yn)"}, {"fingerup", "(Y)"}, {"flex", "(flex)"}, {"handshake", "(handshake)"},
			{"happy", "(happy)"}, {"heart", "(H)"}, {"heart", "(inlove)"}, {"heidy", "(heidy)"}, {"hello", "(wave)"},
			{"highfive", "(highfive)"}, {"hug", "(hug)"}, {"hurry", "(waiting)"}, {"kiss", ":*"},
			{"lalala", "(lalala)"}, {"laughing", ":D"}, {"makeup", "(makeup)"}, {"mm", "(mm)"}, {"money", "(cash)"},
			{"music", "(music)"}, {"ninja", "(ninja)"}, {"nod", "(nod)"}, {"party", "(party)"}, {"phone", "(mp)"},
			{"pizza", "(pi)"}, {"puke", "(puke)"}, {"punch", "(punch)"}, {"rain", "(rain)"}, {"rofl", "(rofl)"},
			{"rose", "(F)"}, {"sad", ":("}, {"shake", "(shake)"}, {"skype", "(skype)"}, {"sleepy", "|-)"},
			{"smirk", "(smirk)"}, {"star", "(*)"}, {"straight", ":|"}, {"sun", "(sun)"}, {"surprised", ":O"},
			{"talk", "(talk)"}, {"think", "(think)"}, {"tmi", "(tmi)"}, {"tongueout", ":P"},
			{"tumbleweed", "(tumbleweed)"}, {"wait", "(wait)"}, {"wasntme", "(wasntme)"}, {"whew", "(whew)"},
			{"wink", ";)"}, {"wondering", ":^)"}, {"worried", "(worry)"}, {"worried", ":S"}, {"yawn", "(yawn)"}};
	
	/**
	 * Reached under "MYSPACE" for transport 'P'. Most codes are upper-case words between
	 * asterisks. ablush owns three codes, ":-[", "*BLUSH*" and ":\\" (colon, backslash), and sad
	 * owns ":{", "*SIDEFROWN*" and "*WORRIED*", so the word inside a code need not match its
	 * description.
	 */
	private static String[][] desc_smile_MYSPACE = {{"ablush", ":-["}, {"ablush", "*BLUSH*"}, {"ablush", ":\\"},
			{"amused", "*HAPPY*"}, {"angel", "O:-)"}, {"angry", "*MAD*"}, {"badill", ":-&"}, {"beer", "*BEER*"},
			{"clever", "*GEEK*"}, {"clever", "*NERD*"}, {"crying", ":(("}, {"crying", "*CRYING*"}, {"devil", "*DEVIL*"},
			{"donotchat", ":-X"}, {"fingerdown", "*THUMBS DOWN*"}, {"fingerup", "*THUMBS UP*"}, {"heart", "*HEART*"},
			{"hello", "B-)"}, {"laughing", "*BIGSMILE*"}, {"laughing", "*LAUGH*"}, {"lips", "*KISS*"},
			{"party", "<:-P"}, {"rose", "@}->--"}, {"sad", ":{"}, {"sad", "*SIDEFROWN*"}, {"sad", "*WORRIED*"},
			{"straight", "*STRAIGHT*"}, {"surprised", "*SCARED*"}, {"tongueout", "*TONGUE*"}, {"wink", "*WINK*"},
			{"worried", "*FRAZZLED*"}, {"yawn", "*YAWN*"}};
	
	/**
	 * Reached under "RENREN" for transport 'D'. Each code is a run of Unicode escapes between
	 * parentheses; edit them only as escapes, because the same runs recur in other arrays. The
	 * angel code here has the same escapes as the shy code of desc_smile_WEIBO, which sits between
	 * square brackets there, and both forms appear again in desc_smile_ALL. smile_desc_RENREN
	 * holds these pairs in the same order.
	 */
	private static String[][] desc_smile_RENREN = {{"amused", "(\u0435\u0455\u00ae\u0437\u00ac\u2018)"},
			{"sad", "(\u0439\u0459\u0455\u0438\u0457\u2021)"}, {"angel", "(\u0435\u00ae\u0456\u0437\u0455\u045b)"},
			{"rofl", "(\u0435\u00a4\u00a7\u0437\u00ac\u2018)"},
			{"fingerscrossed", "(\u0435\u040f\u0407\u0437\u20ac\u00b1)"}, {"crying", "(\u0435\u201c\u00ad)"},
			{"angry", "(\u0437\u201d\u045f\u0436\u00b0\u201d)"},
			{"clever", "(\u0434\u2116\u00a6\u0435\u2018\u2020\u0435\u00ad\u0452)"},
			{"tongueout", "(\u0438\u00b0\u0453\u0437\u0459\u00ae)"}, {"sick", "(\u0437\u201d\u045f\u0437\u2014\u2026)"},
			{"wink", "(\u0435\u00b0\u0491\u0435\u00b0\u00ac)"}, {"whew", "(\u0436\u00b1\u2014)"},
			{"surprised", "(\u0436\u0453\u0409\u0436\u0403\u0452)"}, {"doh", "(\u0435\u203a\u00a7)"},
			{"puke", "(\u0435\u0452\u0452)"}, {"cool", "(\u0439\u2026\u00b7)"},
			{"flirt_male", "(\u0436\u00b5\u0403\u0435\u040f\u0408\u0436\u00b0\u0491)"},
			{"dull", "(\u0436\u2122\u2022)"}, {"heart", "(\u0438\u2030\u0406)"},
			{"wasntme", "(\u0436\u00b7\ufffd\u0436\u00b0\u201d)"}, {"lips", "(\u0435\u0452\u00bb)"},
			{"donotchat", "(\u0434\u0405\u040f\u0435\ufffd\u0491)"},
			{"pizza", "(\u0435\u0452\u0453\u0439\u0490\u00ad)"}, {"mm", "(\u0435\u040f\u0408\u0437\u0405\u00a9)"},
			{"laughing", "(\u0438\u00b0\u201e\u0437\u00ac\u2018)"},
			{"sleepy", "(\u0435\u040f\u2116\u0436\u00b0\u201d)"}, {"drooling", "(\u0438\u20ac\u201d)"},
			{"chuckle", "(\u0435\u0403\u00b7\u0437\u00ac\u2018)"}, {"yawn", "(\u0435\u203a\u00b0)"},
			{"shake", "(\u0434\u0451\u040c)"}, {"talk", "(\u0436\u0453\u0409\u0438\u00ae\u00b6)"}};
	
	/**
	 * Reached under "MIG33" for transport '3'. The field name and the set name differ, and the set
	 * name is what getSmileysSetKey must return. Descriptions such as cheeky, veryhappy, nerd and
	 * straight-faced reuse other images in fillResources: smiley_tongueout, smiley_laughing,
	 * smiley_clever and smiley_stright. ":\">" is colon, quote, greater-than. smile_desc_MIG holds
	 * the same 19 pairs in the same order.
	 */
	private static String[][] desc_smile_MIG = {{"angry", ":@"}, {"annoyed", "8-)"}, {"cheeky", ":p"}, {"cool", "B-)"},
			{"crying", ":'("}, {"curious", "^o)"}, {"disgust", ":S"}, {"happy", ":)"}, {"kiss", ":-*"},
			{"inlove", ":x"}, {"nerd", "8-|"}, {"sad", ":("}, {"surprised", ":-O"}, {"blushing", ":\">"},
			{"silent", ":-#"}, {"sleepy", "|-)"}, {"straight-faced", ":-|"}, {"veryhappy", ":D"}, {"wink", ";)"}};
			
	/**
	 * Reached under "MAMBA" for transport '8'. Word codes are lower case between asterisks, such
	 * as "*angry*" and "*sleep*", and "*beer*" differs from the "*BEER*" of other sets in case
	 * only. love resolves to smiley_inlove in fillResources. ":]" is rofl here, though
	 * desc_smile_MSN_JABBER gives it to inlove. smile_desc_MAMBA holds the same pairs in the same
	 * order.
	 */
	private static String[][] desc_smile_MAMBA = {{"happy", ":)"}, {"sad", ":("}, {"wink", ";)"}, {"confused", ":/"},
			{"surprised", "O_O"}, {"surprised", ":O"}, {"crying", ";("}, {"rofl", ":]"}, {"angry", "*angry*"},
			{"sleepy", "*sleep*"}, {"beer", "*beer*"}, {"laughing", ":D"}, {"rose", "*flower*"}, {"love", "*love*"},
			{"cool", "8)"}, {"party", "*party*"}};
			
	/**
	 * Reached under "WEIBO" for transport 'U'. Each code is a run of Unicode escapes between
	 * square brackets; keep them as escapes. Several descriptions have no image of their own in
	 * fillResources: shy shows smiley_ablush, shutup smiley_donotchat, loveyou smiley_inlove, tear
	 * smiley_crying and bell smiley_clock. sad owns two codes. smile_desc_WEIBO holds the same
	 * pairs in the same order.
	 */
	private static String[][] desc_smile_WEIBO = {{"happy", "[\u0435\u2018\u00b5\u0435\u2018\u00b5]"},
			{"laughing", "[\u0435\ufffd\u00bb\u0435\ufffd\u00bb]"}, {"rofl", "[\u0435\u201c\u20ac\u0435\u201c\u20ac]"},
			{"surprised", "[\u0435\u0452\u0453\u0439\u00a9\u0459]"}, {"shy", "[\u0435\u00ae\u0456\u0437\u0455\u045b]"},
			{"wink", "[\u0436\u201c\u00a0\u0437\u045a\u0458]"}, {"shutup", "[\u0439\u2013\u2030\u0435\ufffd\u0491]"},
			{"loveyou", "[\u0436\u201e\u203a\u0434\u0405\u00a0]"}, {"tear", "[\u0436\u00b7\u0459]"},
			{"chuckle", "[\u0435\u0403\u00b7\u0437\u00ac\u2018]"}, {"kiss", "[\u0438\u00a6\u0404\u0438\u00a6\u0404]"},
			{"sick", "[\u0437\u201d\u045f\u0437\u2014\u2026]"}, {"silent", "[\u0435\u2122\u201c]"},
			{"angry", "[\u0436\u0402\u2019]"}, {"thinking", "[\u0436\u0402\u045c\u0438\u0402\u0453]"},
			{"sleepy", "[\u0435\u203a\u00b0]"}, {"disappointed", "[\u0435\u00a4\u00b1\u0436\u045a\u203a]"},
			{"cool", "[\u0439\u2026\u00b7]"}, {"sad", "[\u0436\u201a\u0406\u0435\u201a\u00b7]"},
			{"heart", "[\u0435\u0457\u0453]"}, {"cake", "[\u0438\u203a\u2039\u0437\u0456\u2022]"},
			{"sad", "[\u0435\u201a\u00b7\u0435\u0457\u0453]"}, {"fingerdown", "[\u0435\u0458\u00b1]"},
			{"fingerup", "[\u0438\u0491\u0409]"}, {"bell", "[\u0439\u0452\ufffd]"}};
	
	/**
	 * Reached under "FETION" for transport 'H'. Codes are mostly lower case, such as "(h)", "(o)"
	 * and "(f)". "(h)" is awarmsmile here, which fillResources draws with smiley_rofl, while "(H)"
	 * means cool, heart or hello in other sets. cry and brokenheart are separate spellings that
	 * fillResources maps to smiley_crying and smiley_broken_heart. smile_desc_FETION holds the
	 * same pairs in the same order.
	 */
	private static String[][] desc_smile_FETION = {{"laughing", ":d"}, {"wink", ";)"}, {"naughty", ">:)"},
			{"smile", ":)"}, {"surprised", ":-o"}, {"tongueout", ":p"}, {"awarmsmile", "(h)"}, {"angry", ":@"},
			{"sad", ":("}, {"cry", ":'("}, {"sick", ":&"}, {"teeth", "8o|"}, {"sleepy", "|-)"},
			{"confidentiality", ":-#"}, {"eyeroll", "8-)"}, {"clock", "(o)"}, {"heart", "(I)"}, {"brokenheart", "(u)"},
			{"star", "(*)"}, {"sun", "(#)"}, {"rose", "(f)"}, {"cake", "(^)"}, {"coffee", "(c)"},
			{"disappointed", ":|"}, {"confused", ":-/"}, {"worried", ":s"}, {"cocktail", ")-|"}, {"angel", "o:-)"},
			{"thinking", ":?"}, {"great", "(y)"}, {"fool", ":b"}, {"cool", "b)"}};
			
	/**
	 * Reached under "MEINVZ" for transport '9'. Besides short faces it uses lower-case words
	 * between colons, such as ":kuss:", ":sonne:" and ":herz:". heartless resolves to
	 * smiley_broken_heart and sunglasses to smiley_cool. smile_desc_MEINVZ holds the same 30
	 * pairs, with only tongueout ":P" moved further back.
	 */
	private static String[][] desc_smile_MEINVZ = {{"smile", ":)"}, {"laughing", ":D"}, {"wink", ";)"}, {"cry", ":(("},
			{"sad", ":("}, {"tongueout", ":P"}, {"bored", ":|"}, {"blushing", ":*>"}, {"inlove", ":x"},
			{"surprised", ":O"}, {"worried", ":s"}, {"sleepy", "|-)"}, {"sick", ":&"}, {"confused", ":^("},
			{"hmm", ":hmm:"}, {"angry", "x("}, {"kiss", ":kuss:"}, {"sun", ":sonne:"}, {"devil", ":teufel:"},
			{"angel", ":engel:"}, {"heart", ":herz:"}, {"heartless", ":herzlos:"}, {"hug", ":umarmung:"},
			{"cake", ":torte:"}, {"coffee", ":tasse:"}, {"sunglasses", ":brille:"}, {"party", ":party:"},
			{"giggling", ":hihi:"}, {"alien", ":alien:"}, {"emo", ":emo:"}};
			
	/**
	 * Reached under "GADUGADU" for transport '1'. Word codes sit between angle brackets, such as
	 * "<haha>" and "<rotfl>". The thinking code mixes letters with Unicode escapes and should be
	 * edited exactly as written. ok resolves to smiley_nod and stress to smiley_nail_biting in
	 * fillResources. smile_desc_GADUGADU holds the same pairs in the same order.
	 */
	private static String[][] desc_smile_GADUGADU = {{"smile", ":)"}, {"sad", ":("}, {"wink", ";)"},
			{"tongueout", ":P"}, {"angry", ":["}, {"laughing", "<haha>"}, {"rofl", "<rotfl>"}, {"stress", "<stres>"},
			{"donotchat", "<milczek>"}, {"ok", "<okok>"}, {"kiss", "<buziak>"}, {"rose", "<kwiatek>"},
			{"listeningmusic", "<muza>"}, {"thinking", "<my\u0415\u203ali>"}};
			
	/**
	 * Reached under "ALL_SMILES" for transport '$'. It gathers codes from the network sets into
	 * one list, so one code can stand under several descriptions. "8-)" appears under annoyed,
	 * clever, cool, eyeroll, hello and wasntme, and ":D" under laughing, rofl and veryhappy. Which
	 * image such a code gets depends on how the caller chooses among matching entries, not on this
	 * array alone. Entries are only loosely grouped by description.
	 */
	private static String[][] desc_smile_ALL = {{"ablush", ":\\"}, {"ablush", ":-$"}, {"ablush", ":-["},
			{"ablush", "(BLUSH)"}, {"ablush", ":$"}, {"ablush", "*BLUSH*"},
			{"ablush", "[\u0435\u00ae\u0456\u0437\u0455\u045b]"}, {"alien", ":8)"}, {"alien", ":alien:"},
			{"amused", ":)"}, {"amused", ":-)"}, {"amused", "*HAPPY*"},
			{"amused", "(\u0435\u0455\u00ae\u0437\u00ac\u2018)"}, {"angel", "O:-)"}, {"angel", "(A)"}, {"angel", "O:)"},
			{"angel", "(ANGEL)"}, {"angel", "(\u0435\u00ae\u0456\u0437\u0455\u045b)"}, {"angel", "o:-)"},
			{"angel", ":engel:"}, {"angry", "X-("}, {"angry", "X-)"}, {"angry", "X("}, {"angry", "8OI"},
			{"angry", ">:-)"}, {"angry", ">:-O"}, {"angry", ">:O"}, {"angry", ">:("}, {"angry", "X-("}, {"angry", "X("},
			{"angry", "x-("}, {"angry", ":@"}, {"angry", "(ANGRY)"}, {"angry", "*MAD*"},
			{"angry", "(\u0437\u201d\u045f\u0436\u00b0\u201d)"}, {"angry", "*angry*"},
			{"angry", "[\u0436\u0402\u2019]"}, {"angry", ":["}, {"angry", "x("}, {"annoyed", "(SR)"},
			{"annoyed", ":-@"}, {"annoyed", ":-|"}, {"annoyed", ":-\\"}, {"annoyed", "8-)"}, {"awarmsmile", "(h)"},
			{"badill", "(:|"}, {"badill", "+O("}, {"badill", ":-&"}, {"badill", "(SWEAT)"}, {"bandit", "(BANDIT)"},
			{"baring_teeth", "8O|"}, {"bayan", "[:]||[:]"}, {"beer", "*BEER*"}, {"beer", "(B)"}, {"beer", "|~|D"},
			{"beer", "(BEER)"}, {"beer", "*beer*"}, {"clock", "[\u0439\u0452\ufffd]"}, {"blinking", ";-)"},
			{"blushing", ":-["}, {"blushing", ":\">"}, {"blushing", ":*>"}, {"bomb", "@="}, {"bored", ":|"},
			{"bow", "(BOW)"}, {"broken_heart", "=(("}, {"broken_heart", "(U)"}, {"broken_heart", ":BROKENHEART:"},
			{"broken_heart", "</3"}, {"broken_heart", "(u)"}, {"cake", "(^)"}, {"cake", ":CAKE:"},
			{"cake", "[\u0438\u203a\u2039\u0437\u0456\u2022]"}, {"cake", ":torte:"}, {"cake", "(^)"}, {"call", ":-C"},
			{"call", ":TELEPHONE:"}, {"call", "(CALL)"}, {"cantchat", ":-X"}, {"cheeky", ":p"},
			{"chuckle", "(CHUCKLE)"}, {"chuckle", "(\u0435\u0403\u00b7\u0437\u00ac\u2018)"},
			{"chuckle", "[\u0435\u0403\u00b7\u0437\u00ac\u2018]"}, {"clap", "=D>"}, {"clap", "(CLAP)"},
			{"clever", ":-B"}, {"clever", "8-)"}, {"clever", "8)"}, {"clever", "B-)"}, {"clever", "B)"},
			{"clever", "8-|"}, {"clever", "(NERD)"}, {"clever", "*GEEK*"}, {"clever", "*NERD*"},
			{"clever", "(\u0434\u2116\u00a6\u0435\u2018\u2020\u0435\u00ad\u0452)"}, {"clock", "(O)"}, {"clock", "(o)"},
			{"clown", ":O)"}, {"cocktail", "(D)"}, {"cocktail", ")-|"}, {"coffee", "(CC)"}, {"coffee", ":COFFEE:"},
			{"coffee", "(c)"}, {"coffee", ":tasse:"}, {"cold", ":COLD:"}, {"confidentiality", ":-#"},
			{"confused", ":-/"}, {"confused", "O_O"}, {"confused", "o.O"}, {"confused", "O.o"}, {"confused", ":-\\"},
			{"confused", ":/"}, {"confused", ":-/"}, {"confused", ":h\u0413\u00a4:"}, {"cool", "B-)"}, {"cool", "8-)"},
			{"cool", "(H)"}, {"cool", "[\u0439\u2026\u00b7]"}, {"cool", "8-|"}, {"cool", "8|"}, {"cool", "B-|"},
			{"cool", "B|"}, {"cool", "(H)"}, {"cool", "(\u0439\u2026\u00b7)"}, {"cool", "b)"}, {"cool", "8)"},
			{"cowboy", "<):)"}, {"crying", ":(("}, {"crying", ":'("}, {"crying", ":'-("}, {"crying", ";("},
			{"crying", "*CRYING*"}, {"crying", ";("}, {"dance", "(DANCE)"}, {"dance", "\\O/"}, {"day_dreaming", "8->"},
			{"devil", "(6)"}, {"devil", ">:)"}, {"devil", ">:-)"}, {"devil", "]:->"}, {"devil", "3:-)"},
			{"devil", "3:)"}, {"devil", "}:)"}, {"devil", "(6)"}, {"devil", "(DEVIL)"}, {"devil", "*DEVIL*"},
			{"devil", ":teufel:"}, {"disappointed", ":-$"}, {"disappointed", ":|"},
			{"disappointed", "[\u0435\u00a4\u00b1\u0436\u045a\u203a]"}, {"disgust", ":S"},
			{"doh", "(\u0435\u203a\u00a7)"}, {"doh", "(DOH)"}, {"donotchat", ":X"}, {"donotchat", ":-X"},
			{"donotchat", "(\u0434\u0405\u040f\u0435\ufffd\u0491)"}, {"donotchat", "[-("}, {"donotchat", ":-#"},
			{"donotchat", "<milczek>"}, {"crying", "(\u0435\u201c\u00ad)"}, {"dont_see", "X_X"},
			{"drinking", "*DRINK*"}, {"drooling", "=P~"}, {"dull", "|-("}, {"dull", "8-}"},
			{"dull", "(\u0436\u2122\u2022)"}, {"dull", ":^)"}, {"earth", ":EARTH:"}, {"email", "(E)"}, {"emo", "(EMO)"},
			{"emo", ":emo:"}, {"envy", "(V)"}, {"envy", "(ENVY)"}, {"evil", "^O)"}, {"evil", "(SC"}, {"eyebrow", "/:)"},
			{"eyebrow", "*-)"}, {"eyelashes", ";;)"}, {"eyeroll", "8-)"}, {"facepalm", "(FACEPALM)"},
			{"fallingasleep", "*TIRED*"}, {"fingerdown", ":-Q"}, {"fingerdown", "(N)"}, {"fingerdown", "(-1)"},
			{"cool", "B-)"}, {"fingerdown", "*THUMBS DOWN*"}, {"fingerdown", "(N)"},
			{"fingerdown", "[\u0435\u0458\u00b1]"}, {"fingerscrossed", "(YN)"}, {"fingerup", ":-BD"},
			{"fingerup", "(Y)"}, {"fingerup", "(+1)"}, {"fingerup", "*THUMBS UP*"}, {"fingerup", "(y)"},
			{"fingerup", "[\u0438\u0491\u0409]"}, {"flex", "(FLEX)"},
			{"flirt_male", "(\u0436\u00b5\u0403\u0435\u040f\u0408\u0436\u00b0\u0491)"}, {"email", "(E)"},
			{"flirt_male", "(FM)"}, {"fool", ":b"}, {"freezing", ":'|"}, {"ghost", "(BOO)"}, {"giggling", ":hihi:"},
			{"fingerup", "(y)"}, {"sick", ":-!"}, {"groucho", "(JK)"}, {"handshake", "(HANDSHAKE)"},
			{"happy", "(HAPPY)"}, {"happy", "(FR)"}, {"happy", ":)"}, {"heart", "(H)"}, {"heart", "*HEART*"},
			{"heart", "<3"}, {"evil", "]:)"}, {"heart", "<3"}, {"heart", "(INLOVE)"}, {"heart", "(L)"},
			{"heart", ":herz:"}, {"heart", "(I)"}, {"broken_heart", ":herzlos:"}, {"heidy", "(HEIDY)"},
			{"hello", "B-)"}, {"hello", "(H)"}, {"film", "(~)"}, {"hello", ":-H"}, {"hello", "8-)"},
			{"highfive", "(HIGHFIVE)"}, {"hmm", ":hmm:"}, {"fingerdown", "(N)"}, {"hug", "(HUG)"}, {"hug", ">:D<"},
			{"hug", ":umarmung:"}, {"hurry", ":!!"}, {"hurry", "(WAITING)"}, {"hypnotized", "@-)"},
			{"hypnotized", "-)"}, {"confused", ":/"}, {"inlove", ":]"}, {"inlove", ":X"}, {"inlove", "*IN LOVE*"},
			{"inlove", "(LO)"}, {"inlove", "<3"}, {"inlove", ":x"}, {"kiss", "(FF)"}, {"kiss", ":kuss:"},
			{"kiss", ":-*"}, {"kiss", "[\u0438\u00a6\u0404\u0438\u00a6\u0404]"}, {"kiss", "<buziak>"}, {"kiss", ":-{}"},
			{"kiss", ":*"}, {"kiss", "*KISSING*"}, {"fingerup", "(Y)"}, {"lalala", "(LALALA)"}, {"lamp", ":IDEA:"},
			{"laughing", ":d"}, {"laughing", ":D"}, {"laughing", "<haha>"}, {"laughing", ":))"}, {"laughing", ":D"},
			{"laughing", "(\u0438\u00b0\u201e\u0437\u00ac\u2018)"},
			{"laughing", "[\u0435\ufffd\u00bb\u0435\ufffd\u00bb]"}, {"lips", ":*"}, {"lips", "*KISS*"}, {"lips", ":-*"},
			{"listeningmusic", "<muza>"}, {"listeningmusic", "[:-}"}, {"lol", ":-D"}, {"makeup", "(MAKEUP)"},
			{"mm", "(MM)"}, {"money", "(CASH)"}, {"money", "($)"}, {"moon", "(S)"}, {"laughing", "(LOL)"},
			{"hello", "(WAVE)"}, {"music", "(MUSIC)"}, {"music", "[:-}"}, {"nerd", "8-|"}, {"ninja", "(J)"},
			{"ninja", "(NINJA)"}, {"nothingtosay", ":-$"}, {"ok", "<okok>"}, {"on_phone", ":)]"}, {"party", "<:-P"},
			{"party", "*DANCE*"}, {"party", "<:O)"}, {"party", "(PARTY)"}, {"party", "<:-P"}, {"party", "*party*"},
			{"party", ":party:"}, {"party", "<:-P"}, {"phone", "(MP)"}, {"pizza", "(PI)"},
			{"pizza", "(\u0435\u0452\u0453\u0439\u0490\u00ad)"}, {"pizza", "(PL)"}, {"punch", "(PUNCH)"},
			{"rain", ":RAIN:"}, {"rofl", ":D"}, {"rofl", "(ROTFL)"}, {"rofl", "=))"}, {"rofl", ":]"},
			{"rofl", "(\u0435\u00a4\u00a7\u0437\u00ac\u2018)"}, {"rofl", "(ROFL)"}, {"rollig_eyes", "8-|"},
			{"rose", "@}->--"}, {"rose", "(f)"}, {"rose", "(F)"}, {"rose", "<kwiatek>"}, {"sad", ":["},
			{"party", "<:-P"}, {"sad", "*WORRIED*"}, {"rose", "(F)"}, {"sad", "*SIDEFROWN*"},
			{"sad", "[\u0436\u201a\u0406\u0435\u201a\u00b7]"}, {"sad", ":-("}, {"shake", "(SHAKE)"}, {"sick", ":&"},
			{"silent", ":-#"}, {"skype", "(SKYPE)"}, {"fingerscrossed", "(\u0435\u040f\u0407\u0437\u20ac\u00b1)"},
			{"sleepy", "|-)"}, {"sleepy", "*sleep*"}, {"sleepy", "I-)"}, {"smile", ":]"}, {"smile", ":-)"},
			{"party", "<:O)"}, {"party", "<O)"}, {"star", "(*)"}, {"star", ":STAR:"}, {"straight", ":-|"},
			{"stress", "<stres>"}, {"straight", ":-|"}, {"straight", ":-|"}, {"straight", ":|"}, {"sun", "(#)"},
			{"sun", ":sonne:"}, {"sunglasses", ":brille:"}, {"surprised", "=-O"}, {"surprised", ":-o"},
			{"surprised", "[\u0435\u0452\u0453\u0439\u00a9\u0459]"}, {"surprised", "O_O"}, {"princess", ":}"},
			{"surprised", ":o"}, {"heart", "(\u0438\u2030\u0406)"}, {"laughing", ":D"}, {"surprised", ":O"},
			{"surprised", ":-O"}, {"talk", "(\u0436\u0453\u0409\u0438\u00ae\u00b6)"}, {"talk", "(TALK)"},
			{"talk_hand", "=;"}, {"rose", "@}->--"}, {"thinking", "*-)"}, {"thinking", ":-?"}, {"thinking", "(THINK)"},
			{"laughing", "*BIGSMILE*"}, {"curious", "^o)"}, {"rain", "(RAIN)"}, {"thinking", "<mysli>"},
			{"thinking", "[\u0436\u0402\u045c\u0438\u0402\u0453]"}, {"drooling", "(\u0438\u20ac\u201d)"},
			{"thinking", ":?"}, {"thumbsup", "*THUMBS UP*"}, {"thinking", "(DT)"}, {"happy", ":)"}, {"timeout", ":-T"},
			{"tmi", "(TMI)"}, {"rose", "(F)"}, {"straight", ":-/"}, {"sad", ":("}, {"tongueout", ":p"},
			{"tongueout", ":-P"}, {"tongueout", ":P"}, {"tongueout", "=P"}, {"tongueout", ">:P"},
			{"tongueout", "(\u0438\u00b0\u0453\u0437\u0459\u00ae)"}, {"tongueout", "*TONGUE*"}, {"smirk", "(SMIRK)"},
			{"sad", ":{"}, {"inlove", ":x"}, {"sad", "(\u0439\u0459\u0455\u0438\u0457\u2021)"},
			{"tumbleweed", "(TUMBLEWEED)"}, {"vampire", ":["}, {"lips", "(\u0435\u0452\u00bb)"}, {"veryhappy", ":D"},
			{"happy", "[\u0435\u2018\u00b5\u0435\u2018\u00b5]"}, {"wait", ":WAIT:"}, {"wait", "(WAIT)"},
			{"mm", "(\u0435\u040f\u0408\u0437\u0405\u00a9)"}, {"waiting", ":-W"}, {"wasntme", "^#(^"},
			{"wasntme", "(\u0436\u00b7\ufffd\u0436\u00b0\u201d)"}, {"sleepy", "(\u0435\u040f\u2116\u0436\u00b0\u201d)"},
			{"wasntme", "8-)"}, {"wasntme", "(WASNTME)"}, {"wet", ":WET:"}, {"whew", "(WHEW)"},
			{"whew", "(\u0436\u00b1\u2014)"}, {"surprised", "(\u0436\u0453\u0409\u0436\u0403\u0452)"}, {"whew", "#:-S"},
			{"whew", "#-O"}, {"wince", ">.<"}, {"sleepy", "[\u0435\u203a\u00b0]"},
			{"cantchat", "[\u0439\u2013\u2030\u0435\ufffd\u0491]"}, {"silent", "[\u0435\u2122\u201c]"},
			{"sick", "[\u0437\u201d\u045f\u0437\u2014\u2026]"}, {"straight", "*STRAIGHT*"}, {"smug", ":->"},
			{"rofl", "[\u0435\u201c\u20ac\u0435\u201c\u20ac]"}, {"sun", ":SUN:"}, {"smirk", "^O)"}, {"wink", ";)"},
			{"wink", ";-)"}, {"wink", "(\u0435\u00b0\u0491\u0435\u00b0\u00ac)"}, {"smile", "=)"}, {"smile", ":)"},
			{"teeth", "8o|"}, {"stop", "*STOP*"}, {"sleepy", "|-("}, {"sad", "[\u0435\u201a\u00b7\u0435\u0457\u0453]"},
			{"sleepy", "|-)"}, {"silent", ":-$"}, {"sigh", ":-<"}, {"sick", "(\u0437\u201d\u045f\u0437\u2014\u2026)"},
			{"naughty", ">:)"}, {"crying", "[\u0436\u00b7\u0459]"}, {"shake", "(\u0434\u0451\u040c)"},
			{"rock_on", "\\M/"}, {"sad", "=("}, {"rofl", "<rotfl>"}, {"wasntme", "(CH)"}, {"wait", "(BRB)"},
			{"punch", "*|"}, {"wink", "[\u0436\u201c\u00a0\u0437\u045a\u0458]"}, {"wits_end", "~X("},
			{"puke", "(PUKE)"}, {"puke", ":-&"}, {"puke", "(\u0435\u0452\u0452)"}, {"sun", "(SUN)"},
			{"heart", "[\u0435\u0457\u0453]"}, {"wink", "*WINK*"}, {"wits_end", "(MD)"}, {"wondering", ":^)"},
			{"worried", ":-S"}, {"wondering", "(TR)"}, {"nod", "(NOD)"}, {"worried", ":S"}, {"worried", "*FRAZZLED*"},
			{"surprised", "=O"}, {"nail_biting", "(HU)"}, {"nail_biting", ":-SS"}, {"surprised", "*SCARED*"},
			{"money", ":MONEY:"}, {"music", "(NT)"}, {"mad", ":-\\"},
			{"inlove", "[\u0436\u201e\u203a\u0434\u0405\u00a0]"}, {"inlove", "*love*"}, {"moon", ":MOON:"},
			{"loser", "L-)"}, {"lips", "(K)"}, {"worried", "(WORRY)"}, {"party", "*DANCE*"}, {"liar", ":^O"},
			{"worried", ";-("}, {"laughing", "=D"}, {"laughing", ":-D"}, {"laughing", "*LAUGH*"},
			{"laughing", "*JOKINGLY*"}, {"yawn", ":-@"}, {"yawn", "(\u0435\u203a\u00b0)"}, {"yawn", "(YAWN)"},
			{"worried", ":s"}, {"rose", "*flower*"}, {"yawn", "|-)"}, {"yawn", "*YAWN*"}};
	
	/**
	 * Same {description, code} layout as desc_smile_YAHOO, but this array sits in the SMILE_DESCR
	 * table that getSmileToDescByTransport reads. Entries run roughly from the longest code to the
	 * shortest, with "*DANCE*" first and two-character codes near the end, so a scan in array
	 * order tries ":))" before the ":)" inside it. It also holds pairs that desc_smile_YAHOO
	 * lacks, such as {"eyebrow", "/:-)"} and {"hypnotized", "-)"}.
	 */
	private static String[][] smile_desc_YAHOO = {{"party", "*DANCE*"}, {"beer", "*BEER*"}, {"rose", "@}->--"},
			{"angel", "O:-)"}, {"cowboy", "<):)"}, {"fingerup", ":-BD"}, {"hug", ">:D<"}, {"nail_biting", ":-SS"},
			{"party", "<:-P"}, {"rock_on", "\\M/"}, {"wasntme", "^#(^"}, {"whew", "#:-S"}, {"angel", "(A)"},
			{"angry", "X-("}, {"angry", "X-)"}, {"badill", "(:|"}, {"badill", "+O("}, {"broken_heart", "=(("},
			{"call", ":-C"}, {"clap", "=D>"}, {"clever", ":-B"}, {"clown", ":O)"}, {"confused", ":-/"}, {"cool", "B-)"},
			{"crying", ":(("}, {"day_dreaming", "8->"}, {"devil", "(6)"}, {"devil", ">:)"}, {"donotchat", "[-("},
			{"dont_see", "X_X"}, {"drooling", "=P~"}, {"dull", "8-}"}, {"eyebrow", "/:)"}, {"eyebrow", "/:-)"},
			{"eyelashes", ";;)"}, {"fingerdown", ":-Q"}, {"heart", "(L)"}, {"hello", "(H)"}, {"hello", ":-H"},
			{"hurry", ":!!"}, {"hypnotized", "@-)"}, {"kiss", ":-*"}, {"laughing", ":))"}, {"laughing", ":-))"},
			{"liar", ":^O"}, {"lips", "(K)"}, {"loser", "L-)"}, {"on_phone", ":)]"}, {"puke", ":-&"}, {"rofl", "=))"},
			{"rollig_eyes", "8-|"}, {"sigh", ":-<"}, {"silent", ":-$"}, {"sleepy", "|-)"}, {"sleepy", "I-)"},
			{"smug", ":->"}, {"surprised", ":-O"}, {"think", ":-?"}, {"timeout", ":-T"}, {"tongueout", ":-P"},
			{"tongueout", ">:P"}, {"waiting", ":-W"}, {"whew", "#-O"}, {"wits_end", "~X("}, {"worried", ":-S"},
			{"worried", ":-S"}, {"ablush", ":$"}, {"ablush", ":\\"}, {"amused", ":)"}, {"amused", ":-)"},
			{"angry", "X("}, {"inlove", ":X"}, {"baring_teeth", ":D"}, {"baring_teeth", ":-D"}, {"sad", ":("},
			{"straight", ":|"}, {"talk_hand", "=;"}, {"wink", ";)"}, {"wink", ";-)"}, {"hypnotized", "-)"},
			{"listeningmusic", ":-\""}};
	
	/**
	 * Registered under "ICQ" in the SMILE_DESCR table. Unlike most smile_desc arrays, it keeps the
	 * exact order of desc_smile_ICQ rather than putting long codes first, so "*THUMBS UP*" comes
	 * after shorter codes such as ":-)".
	 */
	private static String[][] smile_desc_ICQ = {{"surprised", "=-O"}, {"angel", "O:-)"}, {"nothingtosay", ":-$"},
			{"sad", ":-("}, {"smile", ":-)"}, {"blinking", ";-)"}, {"cool", "8-)"}, {"tongueout", ":-P"},
			{"listeningmusic", "[:-}"}, {"laughing", "*JOKINGLY*"}, {"fallingasleep", "*TIRED*"}, {"crying", ":'-("},
			{"gross", ":-!"}, {"kiss", "*KISSING*"}, {"stop", "*STOP*"}, {"kiss", ":-{}"}, {"blushing", ":-["},
			{"devil", "]:->"}, {"rose", "@}->--"}, {"cantchat", ":-X"}, {"bomb", "@="}, {"mad", ":-\\"},
			{"thumbsup", "*THUMBS UP*"}, {"drinking", "*DRINK*"}, {"lol", ":-D"}, {"inlove", "*IN LOVE*"}};
	
	/**
	 * Registered under "ODN" in the SMILE_DESCR table. Parenthesised two-letter codes such as
	 * "(CH)" and "(LO)" come first, ahead of one-letter ones like "(L)" and plain faces like
	 * ":-)". It also carries codes that desc_smile_ODN lacks, annoyed "(SR)" and ":-@" and pizza
	 * "(PL)", so the two directions of this set do not list the same pairs.
	 */
	private static String[][] smile_desc_ODN = {{"wasntme", "(CH)"}, {"inlove", "(LO)"}, {"annoyed", "(SR)"},
			{"nail_biting", "(HU)"}, {"wondering", "(TR)"}, {"wits_end", "(MD)"}, {"happy", "(FR)"}, {"think", "(DT)"},
			{"coffee", "(CC)"}, {"pizza", "(PI)"}, {"pizza", "(PL)"}, {"music", "(NT)"}, {"amused", ":-)"},
			{"sad", ":-("}, {"wink", ";-)"}, {"laughing", ":-D"}, {"annoyed", ":-@"}, {"evil", "^O)"},
			{"worried", ":-S"}, {"eyebrow", "*-)"}, {"annoyed", ":-|"}, {"angry", "8OI"}, {"crying", ":'("},
			{"tongueout", ":-P"}, {"ablush", ":-$"}, {"surprised", ":-O"}, {"yawn", "|-)"}, {"sleepy", "|-("},
			{"cool", "(H)"}, {"evil", "(SC"}, {"fingerup", "(Y)"}, {"fingerdown", "(N)"}, {"heart", "(L)"},
			{"broken_heart", "(U)"}, {"lips", "(K)"}, {"rose", "(F)"}, {"star", "(*)"}, {"cake", "(^)"},
			{"beer", "(B)"}, {"cocktail", "(D)"}, {"money", "($)"}, {"email", "(E)"}, {"moon", "(S)"}};
	
	/**
	 * Registered under "YANDEX" in the SMILE_DESCR table; it holds the same 42 pairs as
	 * desc_smile_YANDEX, reordered. Colon-wrapped words come first, with ":BROKENHEART:" at the
	 * head. Four-character faces such as ":'-(" and ">:-)" follow, then three-character ones, with
	 * "<3" and "@=" last.
	 */
	private static String[][] smile_desc_YANDEX = {{"broken_heart", ":BROKENHEART:"}, {"call", ":TELEPHONE:"},
			{"bayan", "[:]||[:]"}, {"coffee", ":COFFEE:"}, {"money", ":MONEY:"}, {"earth", ":EARTH:"},
			{"rose", "@}->--"}, {"wait", ":WAIT:"}, {"cake", ":CAKE:"}, {"rain", ":RAIN:"}, {"cold", ":COLD:"},
			{"star", ":STAR:"}, {"moon", ":MOON:"}, {"lamp", ":IDEA:"}, {"sun", ":SUN:"}, {"wet", ":WET:"},
			{"crying", ":'-("}, {"angry", ">:-)"}, {"devil", ">:->"}, {"devil", "]:->"}, {"angel", "O:-)"},
			{"fingerup", "(+1)"}, {"fingerdown", "(-1)"}, {"beer", "|~|D"}, {"music", "[:-}"}, {"amused", ":-)"},
			{"wink", ";-)"}, {"tongueout", ":-P"}, {"cool", "B-)"}, {"surprised", ":-O"}, {"disappointed", ":-$"},
			{"laughing", ":-D"}, {"sad", ":-("}, {"yawn", ":-@"}, {"ablush", ":-["}, {"donotchat", ":-X"},
			{"confused", "O_O"}, {"worried", ";-("}, {"kiss", ":-*"}, {"straight", ":-|"}, {"inlove", "<3"},
			{"bomb", "@="}};
	
	/**
	 * Registered under "AOL" in the SMILE_DESCR table. It holds the 27 pairs of desc_smile_AOL
	 * ordered by code length, from "*THUMBS DOWN*" (13 characters) down to "<3" (2). A scan in
	 * this order meets angel "O:-)" before amused ":-)", which is part of it.
	 */
	private static String[][] smile_desc_AOL = {{"fingerdown", "*THUMBS DOWN*"}, {"fingerup", "*THUMBS UP*"},
			{"beer", "*BEER*"}, {"rose", "@}->--"}, {"yawn", "*YAWN*"}, {"angel", "O:-)"}, {"angry", ">:-O"},
			{"devil", ">:-)"}, {"devil", "]:->"}, {"party", "<:-P"}, {"ablush", ":-["}, {"amused", ":-)"},
			{"angry", ">:O"}, {"badill", ":-&"}, {"clever", ":-B"}, {"crying", ":'("}, {"donotchat", ":-X"},
			{"hello", "8-)"}, {"laughing", ":-D"}, {"lips", ":-*"}, {"sad", ":-("}, {"straight", ":-|"},
			{"surprised", "=-O"}, {"tongueout", ":-P"}, {"wink", ";-)"}, {"worried", ":-S"}, {"heart", "<3"}};
	
	/**
	 * Registered under "FACEBOOK" in the SMILE_DESCR table. It keeps the order of
	 * desc_smile_FACEBOOK, except that the fourth pair is angry ">:-(" where the other array has
	 * ">:O". The two arrays of this set therefore differ in that one code.
	 */
	private static String[][] smile_desc_FACEBOOK = {{"angel", "O:-)"}, {"angel", "O:)"}, {"angry", ">:("},
			{"angry", ">:-("}, {"devil", "3:-)"}, {"devil", "3:)"}, {"smile", ":-)"}, {"smile", ":)"}, {"smile", ":]"},
			{"smile", "=)"}, {"sad", ":-("}, {"sad", ":("}, {"sad", ":["}, {"sad", "=("}, {"surprised", ":-O"},
			{"surprised", ":O"}, {"surprised", ":-o"}, {"surprised", ":o"}, {"laughing", ":-D"}, {"laughing", ":D"},
			{"laughing", "=D"}, {"tongueout", ":-P"}, {"tongueout", ":P"}, {"tongueout", "=P"}, {"wink", ";-)"},
			{"wink", ";)"}, {"kiss", ":-*"}, {"kiss", ":*"}, {"clever", "8-)"}, {"clever", "8)"}, {"clever", "B-)"},
			{"clever", "B)"}, {"cool", "8-|"}, {"cool", "8|"}, {"cool", "B-|"}, {"cool", "B|"}, {"confused", "o.O"},
			{"confused", "O.o"}, {"crying", ":'("}, {"heart", "<3"}, {"fingerup", "(y)"}};
	
	/**
	 * Registered under "VKONTAKTE" in the SMILE_DESCR table. It holds the twelve pairs of
	 * desc_smile_VKONTAKTE, with the six-character rose code first and the two-character laughing
	 * ":D" last.
	 */
	private static String[][] smile_desc_VKONTAKTE = {{"rose", "@}->--"}, {"confused", ":-\\"}, {"amused", ":-)"},
			{"wink", ";-)"}, {"sad", ":-("}, {"tongueout", ":-P"}, {"crying", ":'("}, {"surprised", "=-O"},
			{"donotchat", ":-X"}, {"ablush", ":-["}, {"kiss", ":-*"}, {"laughing", ":D"}};
	
	/**
	 * Registered under "DEFAULT" in the SMILE_DESCR table, so it serves every transport character
	 * that getSmileysSetKey does not name. Starred words of up to 13 characters come first,
	 * "*THUMBS DOWN*" leading. Four-character faces follow, then three- and two-character ones,
	 * ending with ":S".
	 */
	private static String[][] smile_desc_DEFAULT = {{"fingerdown", "*THUMBS DOWN*"}, {"fingerup", "*THUMBS UP*"},
			{"heart", "*HEART*"}, {"party", "*DANCE*"}, {"beer", "*BEER*"}, {"rose", "@}->--"}, {"yawn", "*YAWN*"},
			{"angel", "O:-)"}, {"angry", ">:-O"}, {"crying", ":'-("}, {"devil", "]:->"}, {"devil", ">:-)"},
			{"party", "<:O)"}, {"party", "<:-P"}, {"ablush", ":-["}, {"amused", ":-)"}, {"angry", ">:O"},
			{"angry", "X-("}, {"badill", ":-&"}, {"broken_heart", "</3"}, {"clever", ":-B"}, {"crying", ":'("},
			{"devil", "}:)"}, {"donotchat", ":-#"}, {"donotchat", ":-X"}, {"hello", "8-)"}, {"hello", "B-)"},
			{"laughing", ":-D"}, {"lips", ":-*"}, {"sad", ":-("}, {"straight", ":-/"}, {"surprised", ":-O"},
			{"surprised", "=-O"}, {"tongueout", ":-P"}, {"wince", ">.<"}, {"wink", ";-)"}, {"worried", ":-S"},
			{"amused", ":)"}, {"angry", "X("}, {"confused", ":/"}, {"heart", "<3"}, {"laughing", ":D"}, {"lips", ":*"},
			{"sad", ":("}, {"surprised", ":O"}, {"surprised", "=O"}, {"tongueout", ":P"}, {"wink", ";)"},
			{"worried", ":S"}};
	
	/**
	 * Registered under "GOOGLE" in the SMILE_DESCR table. It matches desc_smile_GOOGLE in content
	 * and order, so both getters return lists with the same pairs for 'G'.
	 */
	private static String[][] smile_desc_GOOGLE = {{"amused", ":)"}, {"amused", ":-)"}, {"laughing", ":D"},
			{"wink", ";)"}, {"crying", ":'("}, {"surprised", ":-o"}, {"confused", ":-/"}, {"angry", "x-("},
			{"sad", ":("}, {"cool", "B-)"}, {"tongueout", ":P"}, {"heart", "<3"}, {"straight", ":-|"}};
	
	/**
	 * Registered under "MSN_JABBER" in the SMILE_DESCR table, for 'J' and 'M'. Upper-case word
	 * codes such as "(ROTFL)", "(BOO)" and "(LOL)" lead, then mostly shorter faces, with
	 * two-character ones like ":)" and ":S" last. Its rofl code is "(ROTFL)" where
	 * desc_smile_MSN_JABBER has "(rofl)". Its party codes "<:O)" and "<O)" use a capital O where
	 * the other array has "<o)".
	 */
	private static String[][] smile_desc_MSN_JABBER = {{"rofl", "(ROTFL)"}, {"ghost", "(BOO)"}, {"laughing", "(LOL)"},
			{"wait", "(BRB)"}, {"annoyed", ":-\\"}, {"confused", ";-\\"}, {"flirt_male", "(FM)"}, {"groucho", "(JK)"},
			{"kiss", "(FF)"}, {"party", "<:O)"}, {"alien", ":8)"}, {"angel", "(A)"}, {"badill", "+O("},
			{"baring_teeth", "8O|"}, {"beer", "(B)"}, {"clever", "8-|"}, {"cool", "(H)"}, {"crying", ":'("},
			{"devil", "(6)"}, {"donotchat", ":-#"}, {"dull", ":^)"}, {"envy", "(V)"}, {"fingerdown", "(N)"},
			{"fingerup", "(Y)"}, {"freezing", ":'|"}, {"heart", "(L)"}, {"lips", "(K)"}, {"ninja", "(J)"},
			{"party", "<O)"}, {"rose", "(F)"}, {"secret", ":-*"}, {"sleepy", "|-)"}, {"smirk", "^O)"},
			{"surprised", ":-O"}, {"think", "*-)"}, {"wasntme", "8-)"}, {"worried", ":-S"}, {"ablush", ":$"},
			{"amused", ":)"}, {"angry", ":@"}, {"inlove", ":]"}, {"laughing", ":D"}, {"princess", ":}"},
			{"punch", "*|"}, {"sad", ":("}, {"straight", ":|"}, {"surprised", ":O"}, {"tongueout", ":P"},
			{"vampire", ":["}, {"wink", ";)"}, {"worried", ":S"}};
	
	/**
	 * Registered under "SKYPE" in the SMILE_DESCR table, for 'K' and 'B'. Word codes are upper
	 * case and run from "(TUMBLEWEED)" down to three-letter ones like "(BOW)", then short codes,
	 * with two-character faces such as ":)" and ";)" last. The two arrays of this set differ in
	 * the case of their word codes, e.g. "(BLUSH)" here against "(blush)".
	 */
	private static String[][] smile_desc_SKYPE = {{"tumbleweed", "(TUMBLEWEED)"}, {"handshake", "(HANDSHAKE)"},
			{"facepalm", "(FACEPALM)"}, {"highfive", "(HIGHFIVE)"}, {"chuckle", "(CHUCKLE)"}, {"hurry", "(WAITING)"},
			{"wasntme", "(WASNTME)"}, {"bandit", "(BANDIT)"}, {"coffee", "(COFFEE)"}, {"heart", "(INLOVE)"},
			{"lalala", "(LALALA)"}, {"makeup", "(MAKEUP)"}, {"ablush", "(BLUSH)"}, {"angel", "(ANGEL)"},
			{"angry", "(ANGRY)"}, {"badill", "(SWEAT)"}, {"dance", "(DANCE)"}, {"devil", "(DEVIL)"},
			{"happy", "(HAPPY)"}, {"heidy", "(HEIDY)"}, {"music", "(MUSIC)"}, {"ninja", "(NINJA)"},
			{"party", "(PARTY)"}, {"punch", "(PUNCH)"}, {"shake", "(SHAKE)"}, {"skype", "(SKYPE)"},
			{"smirk", "(SMIRK)"}, {"think", "(THINK)"}, {"worried", "(WORRY)"}, {"beer", "(BEER)"}, {"call", "(CALL)"},
			{"clap", "(CLAP)"}, {"clever", "(NERD)"}, {"envy", "(ENVY)"}, {"flex", "(FLEX)"}, {"hello", "(WAVE)"},
			{"money", "(CASH)"}, {"puke", "(PUKE)"}, {"rain", "(RAIN)"}, {"rofl", "(ROFL)"}, {"talk", "(TALK)"},
			{"wait", "(WAIT)"}, {"whew", "(WHEW)"}, {"yawn", "(YAWN)"}, {"bow", "(BOW)"}, {"doh", "(DOH)"},
			{"emo", "(EMO)"}, {"hug", "(HUG)"}, {"nod", "(NOD)"}, {"sun", "(SUN)"}, {"tmi", "(TMI)"}, {"dance", "\\O/"},
			{"fingerscrossed", "(YN)"}, {"mm", "(MM)"}, {"phone", "(MP)"}, {"pizza", "(PI)"}, {"badill", "(:|"},
			{"broken_heart", "(U)"}, {"cake", "(^)"}, {"clever", "8-|"}, {"clock", "(O)"}, {"cocktail", "(D)"},
			{"cool", "8-)"}, {"dull", "|-("}, {"email", "(E)"}, {"evil", "]:)"}, {"film", "(~)"}, {"fingerdown", "(N)"},
			{"fingerup", "(Y)"}, {"heart", "(H)"}, {"rose", "(F)"}, {"rose", "(F)"}, {"sleepy", "|-)"}, {"star", "(*)"},
			{"wondering", ":^)"}, {"ablush", ":$"}, {"amused", ":)"}, {"amused", ":-)"}, {"angry", ":@"},
			{"crying", ";("}, {"donotchat", ":X"}, {"donotchat", ":X"}, {"kiss", ":*"}, {"laughing", ":D"},
			{"sad", ":("}, {"straight", ":|"}, {"surprised", ":O"}, {"tongueout", ":P"}, {"wink", ";)"},
			{"worried", ":S"}};
	
	/**
	 * Registered under "MYSPACE" in the SMILE_DESCR table. Upper-case starred words come first,
	 * with "*THUMBS DOWN*" leading, then "O:-)" and "<:-P", then three-character faces, with ":\\"
	 * and ":{" last.
	 */
	private static String[][] smile_desc_MYSPACE = {{"fingerdown", "*THUMBS DOWN*"}, {"fingerup", "*THUMBS UP*"},
			{"sad", "*SIDEFROWN*"}, {"laughing", "*BIGSMILE*"}, {"straight", "*STRAIGHT*"}, {"worried", "*FRAZZLED*"},
			{"sad", "*WORRIED*"}, {"crying", "*CRYING*"}, {"surprised", "*SCARED*"}, {"tongueout", "*TONGUE*"},
			{"ablush", "*BLUSH*"}, {"amused", "*HAPPY*"}, {"devil", "*DEVIL*"}, {"heart", "*HEART*"},
			{"laughing", "*LAUGH*"}, {"beer", "*BEER*"}, {"clever", "*GEEK*"}, {"clever", "*NERD*"}, {"lips", "*KISS*"},
			{"rose", "@}->--"}, {"wink", "*WINK*"}, {"yawn", "*YAWN*"}, {"angry", "*MAD*"}, {"angel", "O:-)"},
			{"party", "<:-P"}, {"ablush", ":-["}, {"badill", ":-&"}, {"crying", ":(("}, {"donotchat", ":-X"},
			{"hello", "B-)"}, {"ablush", ":\\"}, {"sad", ":{"}};
	
	/**
	 * Registered under "RENREN" in the SMILE_DESCR table. It has the same escape-coded pairs in
	 * the same order as desc_smile_RENREN, so both getters return equal content for 'D'.
	 */
	private static String[][] smile_desc_RENREN = {{"amused", "(\u0435\u0455\u00ae\u0437\u00ac\u2018)"},
			{"sad", "(\u0439\u0459\u0455\u0438\u0457\u2021)"}, {"angel", "(\u0435\u00ae\u0456\u0437\u0455\u045b)"},
			{"rofl", "(\u0435\u00a4\u00a7\u0437\u00ac\u2018)"},
			{"fingerscrossed", "(\u0435\u040f\u0407\u0437\u20ac\u00b1)"}, {"crying", "(\u0435\u201c\u00ad)"},
			{"angry", "(\u0437\u201d\u045f\u0436\u00b0\u201d)"},
			{"clever", "(\u0434\u2116\u00a6\u0435\u2018\u2020\u0435\u00ad\u0452)"},
			{"tongueout", "(\u0438\u00b0\u0453\u0437\u0459\u00ae)"}, {"sick", "(\u0437\u201d\u045f\u0437\u2014\u2026)"},
			{"wink", "(\u0435\u00b0\u0491\u0435\u00b0\u00ac)"}, {"whew", "(\u0436\u00b1\u2014)"},
			{"surprised", "(\u0436\u0453\u0409\u0436\u0403\u0452)"}, {"doh", "(\u0435\u203a\u00a7)"},
			{"puke", "(\u0435\u0452\u0452)"}, {"cool", "(\u0439\u2026\u00b7)"},
			{"flirt_male", "(\u0436\u00b5\u0403\u0435\u040f\u0408\u0436\u00b0\u0491)"},
			{"dull", "(\u0436\u2122\u2022)"}, {"heart", "(\u0438\u2030\u0406)"},
			{"wasntme", "(\u0436\u00b7\ufffd\u0436\u00b0\u201d)"}, {"lips", "(\u0435\u0452\u00bb)"},
			{"donotchat", "(\u0434\u0405\u040f\u0435\ufffd\u0491)"},
			{"pizza", "(\u0435\u0452\u0453\u0439\u0490\u00ad)"}, {"mm", "(\u0435\u040f\u0408\u0437\u0405\u00a9)"},
			{"laughing", "(\u0438\u00b0\u201e\u0437\u00ac\u2018)"},
			{"sleepy", "(\u0435\u040f\u2116\u0436\u00b0\u201d)"}, {"drooling", "(\u0438\u20ac\u201d)"},
			{"chuckle", "(\u0435\u0403\u00b7\u0437\u00ac\u2018)"}, {"yawn", "(\u0435\u203a\u00b0)"},
			{"shake", "(\u0434\u0451\u040c)"}, {"talk", "(\u0436\u0453\u0409\u0438\u00ae\u00b6)"}};
	
	/**
	 * Registered under "MIG33" in the SMILE_DESCR table; it has the same pairs and order as
	 * desc_smile_MIG.
	 */
	private static String[][] smile_desc_MIG = {{"angry", ":@"}, {"annoyed", "8-)"}, {"cheeky", ":p"}, {"cool", "B-)"},
			{"crying", ":'("}, {"curious", "^o)"}, {"disgust", ":S"}, {"happy", ":)"}, {"kiss", ":-*"},
			{"inlove", ":x"}, {"nerd", "8-|"}, {"sad", ":("}, {"surprised", ":-O"}, {"blushing", ":\">"},
			{"silent", ":-#"}, {"sleepy", "|-)"}, {"straight-faced", ":-|"}, {"veryhappy", ":D"}, {"wink", ";)"}};
	
	/**
	 * Registered under "MAMBA" in the SMILE_DESCR table; it has the same pairs and order as
	 * desc_smile_MAMBA, lower-case starred words included.
	 */
	private static String[][] smile_desc_MAMBA = {{"happy", ":)"}, {"sad", ":("}, {"wink", ";)"}, {"confused", ":/"},
			{"surprised", "O_O"}, {"surprised", ":O"}, {"crying", ";("}, {"rofl", ":]"}, {"angry", "*angry*"},
			{"sleepy", "*sleep*"}, {"beer", "*beer*"}, {"laughing", ":D"}, {"rose", "*flower*"}, {"love", "*love*"},
			{"cool", "8)"}, {"party", "*party*"}};
	
	/**
	 * Registered under "WEIBO" in the SMILE_DESCR table; it has the same bracketed escape codes in
	 * the same order as desc_smile_WEIBO.
	 */
	private static String[][] smile_desc_WEIBO = {{"happy", "[\u0435\u2018\u00b5\u0435\u2018\u00b5]"},
			{"laughing", "[\u0435\ufffd\u00bb\u0435\ufffd\u00bb]"}, {"rofl", "[\u0435\u201c\u20ac\u0435\u201c\u20ac]"},
			{"surprised", "[\u0435\u0452\u0453\u0439\u00a9\u0459]"}, {"shy", "[\u0435\u00ae\u0456\u0437\u0455\u045b]"},
			{"wink", "[\u0436\u201c\u00a0\u0437\u045a\u0458]"}, {"shutup", "[\u0439\u2013\u2030\u0435\ufffd\u0491]"},
			{"loveyou", "[\u0436\u201e\u203a\u0434\u0405\u00a0]"}, {"tear", "[\u0436\u00b7\u0459]"},
			{"chuckle", "[\u0435\u0403\u00b7\u0437\u00ac\u2018]"}, {"kiss", "[\u0438\u00a6\u0404\u0438\u00a6\u0404]"},
			{"sick", "[\u0437\u201d\u045f\u0437\u2014\u2026]"}, {"silent", "[\u0435\u2122\u201c]"},
			{"angry", "[\u0436\u0402\u2019]"}, {"thinking", "[\u0436\u0402\u045c\u0438\u0402\u0453]"},
			{"sleepy", "[\u0435\u203a\u00b0]"}, {"disappointed", "[\u0435\u00a4\u00b1\u0436\u045a\u203a]"},
			{"cool", "[\u0439\u2026\u00b7]"}, {"sad", "[\u0436\u201a\u0406\u0435\u201a\u00b7]"},
			{"heart", "[\u0435\u0457\u0453]"}, {"cake", "[\u0438\u203a\u2039\u0437\u0456\u2022]"},
			{"sad", "[\u0435\u201a\u00b7\u0435\u0457\u0453]"}, {"fingerdown", "[\u0435\u0458\u00b1]"},
			{"fingerup", "[\u0438\u0491\u0409]"}, {"bell", "[\u0439\u0452\ufffd]"}};
	
	/**
	 * Registered under "FETION" in the SMILE_DESCR table; it has the same pairs and order as
	 * desc_smile_FETION. Here the lower-case ":d" is laughing, a different string from ":D".
	 */
	private static String[][] smile_desc_FETION = {{"laughing", ":d"}, {"wink", ";)"}, {"naughty", ">:)"},
			{"smile", ":)"}, {"surprised", ":-o"}, {"tongueout", ":p"}, {"awarmsmile", "(h)"}, {"angry", ":@"},
			{"sad", ":("}, {"cry", ":'("}, {"sick", ":&"}, {"teeth", "8o|"}, {"sleepy", "|-)"},
			{"confidentiality", ":-#"}, {"eyeroll", "8-)"}, {"clock", "(o)"}, {"heart", "(I)"}, {"brokenheart", "(u)"},
			{"star", "(*)"}, {"sun", "(#)"}, {"rose", "(f)"}, {"cake", "(^)"}, {"coffee", "(c)"},
			{"disappointed", ":|"}, {"confused", ":-/"}, {"worried", ":s"}, {"cocktail", ")-|"}, {"angel", "o:-)"},
			{"thinking", ":?"}, {"great", "(y)"}, {"fool", ":b"}, {"cool", "b)"}};
	
	/**
	 * Registered under "MEINVZ" in the SMILE_DESCR table. It has the same 30 pairs as
	 * desc_smile_MEINVZ, with tongueout ":P" placed near the end instead of sixth.
	 */
	private static String[][] smile_desc_MEINVZ = {{"smile", ":)"}, {"laughing", ":D"}, {"wink", ";)"}, {"cry", ":(("},
			{"sad", ":("}, {"bored", ":|"}, {"blushing", ":*>"}, {"inlove", ":x"}, {"surprised", ":O"},
			{"sleepy", "|-)"}, {"sick", ":&"}, {"confused", ":^("}, {"hmm", ":hmm:"}, {"angry", "x("},
			{"kiss", ":kuss:"}, {"sun", ":sonne:"}, {"worried", ":s"}, {"devil", ":teufel:"}, {"angel", ":engel:"},
			{"heart", ":herz:"}, {"heartless", ":herzlos:"}, {"hug", ":umarmung:"}, {"cake", ":torte:"},
			{"coffee", ":tasse:"}, {"sunglasses", ":brille:"}, {"party", ":party:"}, {"tongueout", ":P"},
			{"giggling", ":hihi:"}, {"alien", ":alien:"}, {"emo", ":emo:"}};
	
	/**
	 * Registered under "GADUGADU" in the SMILE_DESCR table; it has the same pairs and order as
	 * desc_smile_GADUGADU.
	 */
	private static String[][] smile_desc_GADUGADU = {{"smile", ":)"}, {"sad", ":("}, {"wink", ";)"},
			{"tongueout", ":P"}, {"angry", ":["}, {"laughing", "<haha>"}, {"rofl", "<rotfl>"}, {"stress", "<stres>"},
			{"donotchat", "<milczek>"}, {"ok", "<okok>"}, {"kiss", "<buziak>"}, {"rose", "<kwiatek>"},
			{"listeningmusic", "<muza>"}, {"thinking", "<my\u0415\u203ali>"}};
	
	/**
	 * Registered under "ALL_SMILES" in the SMILE_DESCR table and returned by
	 * getSmileToDescByTransport for '$'. Like desc_smile_ALL, it lists many codes under more than
	 * one description and does not put long codes first. For example, "(H)" stands under cool,
	 * heart and hello.
	 */
	private static String[][] smile_desc_ALL = {{"ablush", ":\\"}, {"ablush", ":-$"}, {"ablush", ":-["},
			{"ablush", "(BLUSH)"}, {"ablush", ":$"}, {"ablush", "*BLUSH*"},
			{"ablush", "[\u0435\u00ae\u0456\u0437\u0455\u045b]"}, {"alien", ":8)"}, {"alien", ":alien:"},
			{"amused", ":)"}, {"amused", ":-)"}, {"amused", "*HAPPY*"},
			{"amused", "(\u0435\u0455\u00ae\u0437\u00ac\u2018)"}, {"angel", "O:-)"}, {"angel", "(A)"}, {"angel", "O:)"},
			{"angel", "(ANGEL)"}, {"angel", "(\u0435\u00ae\u0456\u0437\u0455\u045b)"}, {"angel", "o:-)"},
			{"angel", ":engel:"}, {"angry", "X-("}, {"angry", "X-)"}, {"angry", "X("}, {"angry", "8OI"},
			{"angry", ">:-)"}, {"angry", ">:-O"}, {"angry", ">:O"}, {"angry", ">:("}, {"angry", "X-("}, {"angry", "X("},
			{"angry", "x-("}, {"angry", ":@"}, {"angry", "(ANGRY)"}, {"angry", "*MAD*"},
			{"angry", "(\u0437\u201d\u045f\u0436\u00b0\u201d)"}, {"angry", "*angry*"},
			{"angry", "[\u0436\u0402\u2019]"}, {"angry", ":["}, {"angry", "x("}, {"annoyed", "(SR)"},
			{"annoyed", ":-@"}, {"annoyed", ":-|"}, {"annoyed", ":-\\"}, {"annoyed", "8-)"}, {"awarmsmile", "(h)"},
			{"badill", "(:|"}, {"badill", "+O("}, {"badill", ":-&"}, {"badill", "(SWEAT)"}, {"bandit", "(BANDIT)"},
			{"baring_teeth", "8O|"}, {"bayan", "[:]||[:]"}, {"beer", "*BEER*"}, {"beer", "(B)"}, {"beer", "|~|D"},
			{"beer", "(BEER)"}, {"beer", "*beer*"}, {"clock", "[\u0439\u0452\ufffd]"}, {"blinking", ";-)"},
			{"blushing", ":-["}, {"blushing", ":\">"}, {"blushing", ":*>"}, {"bomb", "@="}, {"bored", ":|"},
			{"bow", "(BOW)"}, {"broken_heart", "=(("}, {"broken_heart", "(U)"}, {"broken_heart", ":BROKENHEART:"},
			{"broken_heart", "</3"}, {"broken_heart", "(u)"}, {"cake", "(^)"}, {"cake", ":CAKE:"},
			{"cake", "[\u0438\u203a\u2039\u0437\u0456\u2022]"}, {"cake", ":torte:"}, {"cake", "(^)"}, {"call", ":-C"},
			{"call", ":TELEPHONE:"}, {"call", "(CALL)"}, {"cantchat", ":-X"}, {"cheeky", ":p"},
			{"chuckle", "(CHUCKLE)"}, {"chuckle", "(\u0435\u0403\u00b7\u0437\u00ac\u2018)"},
			{"chuckle", "[\u0435\u0403\u00b7\u0437\u00ac\u2018]"}, {"clap", "=D>"}, {"clap", "(CLAP)"},
			{"clever", ":-B"}, {"clever", "8-)"}, {"clever", "8)"}, {"clever", "B-)"}, {"clever", "B)"},
			{"clever", "8-|"}, {"clever", "(NERD)"}, {"clever", "*GEEK*"}, {"clever", "*NERD*"},
			{"clever", "(\u0434\u2116\u00a6\u0435\u2018\u2020\u0435\u00ad\u0452)"}, {"clock", "(O)"}, {"clock", "(o)"},
			{"clown", ":O)"}, {"cocktail", "(D)"}, {"cocktail", ")-|"}, {"coffee", "(CC)"}, {"coffee", ":COFFEE:"},
			{"coffee", "(c)"}, {"coffee", ":tasse:"}, {"cold", ":COLD:"}, {"confidentiality", ":-#"},
			{"confused", ":-/"}, {"confused", "O_O"}, {"confused", "o.O"}, {"confused", "O.o"}, {"confused", ":-\\"},
			{"confused", ":/"}, {"confused", ":-/"}, {"confused", ":h\u0413\u00a4:"}, {"cool", "B-)"}, {"cool", "8-)"},
			{"cool", "(H)"}, {"cool", "[\u0439\u2026\u00b7]"}, {"cool", "8-|"}, {"cool", "8|"}, {"cool", "B-|"},
			{"cool", "B|"}, {"cool", "(H)"}, {"cool", "(\u0439\u2026\u00b7)"}, {"cool", "b)"}, {"cool", "8)"},
			{"cowboy", "<):)"}, {"crying", ":(("}, {"crying", ":'("}, {"crying", ":'-("}, {"crying", ";("},
			{"crying", "*CRYING*"}, {"crying", ";("}, {"dance", "(DANCE)"}, {"dance", "\\O/"}, {"day_dreaming", "8->"},
			{"devil", "(6)"}, {"devil", ">:)"}, {"devil", ">:-)"}, {"devil", "]:->"}, {"devil", "3:-)"},
			{"devil", "3:)"}, {"devil", "}:)"}, {"devil", "(6)"}, {"devil", "(DEVIL)"}, {"devil", "*DEVIL*"},
			{"devil", ":teufel:"}, {"disappointed", ":-$"}, {"disappointed", ":|"},
			{"disappointed", "[\u0435\u00a4\u00b1\u0436\u045a\u203a]"}, {"disgust", ":S"},
			{"doh", "(\u0435\u203a\u00a7)"}, {"doh", "(DOH)"}, {"donotchat", ":X"}, {"donotchat", ":-X"},
			{"donotchat", "(\u0434\u0405\u040f\u0435\ufffd\u0491)"}, {"donotchat", "[-("}, {"donotchat", ":-#"},
			{"donotchat", "<milczek>"}, {"crying", "(\u0435\u201c\u00ad)"}, {"dont_see", "X_X"},
			{"drinking", "*DRINK*"}, {"drooling", "=P~"}, {"dull", "|-("}, {"dull", "8-}"},
			{"dull", "(\u0436\u2122\u2022)"}, {"dull", ":^)"}, {"earth", ":EARTH:"}, {"email", "(E)"}, {"emo", "(EMO)"},
			{"emo", ":emo:"}, {"envy", "(V)"}, {"envy", "(ENVY)"}, {"evil", "^O)"}, {"evil", "(SC"}, {"eyebrow", "/:)"},
			{"eyebrow", "*-)"}, {"eyelashes", ";;)"}, {"eyeroll", "8-)"}, {"facepalm", "(FACEPALM)"},
			{"fallingasleep", "*TIRED*"}, {"fingerdown", ":-Q"}, {"fingerdown", "(N)"}, {"fingerdown", "(-1)"},
			{"cool", "B-)"}, {"fingerdown", "*THUMBS DOWN*"}, {"fingerdown", "(N)"},
			{"fingerdown", "[\u0435\u0458\u00b1]"}, {"fingerscrossed", "(YN)"}, {"fingerup", ":-BD"},
			{"fingerup", "(Y)"}, {"fingerup", "(+1)"}, {"fingerup", "*THUMBS UP*"}, {"fingerup", "(y)"},
			{"fingerup", "[\u0438\u0491\u0409]"}, {"flex", "(FLEX)"},
			{"flirt_male", "(\u0436\u00b5\u0403\u0435\u040f\u0408\u0436\u00b0\u0491)"}, {"email", "(E)"},
			{"flirt_male", "(FM)"}, {"fool", ":b"}, {"freezing", ":'|"}, {"ghost", "(BOO)"}, {"giggling", ":hihi:"},
			{"fingerup", "(y)"}, {"sick", ":-!"}, {"groucho", "(JK)"}, {"handshake", "(HANDSHAKE)"},
			{"happy", "(HAPPY)"}, {"happy", "(FR)"}, {"happy", ":)"}, {"heart", "(H)"}, {"heart", "*HEART*"},
			{"heart", "<3"}, {"evil", "]:)"}, {"heart", "<3"}, {"heart", "(INLOVE)"}, {"heart", "(L)"},
			{"heart", ":herz:"}, {"heart", "(I)"}, {"broken_heart", ":herzlos:"}, {"heidy", "(HEIDY)"},
			{"hello", "B-)"}, {"hello", "(H)"}, {"film", "(~)"}, {"hello", ":-H"}, {"hello", "8-)"},
			{"highfive", "(HIGHFIVE)"}, {"hmm", ":hmm:"}, {"fingerdown", "(N)"}, {"hug", "(HUG)"}, {"hug", ">:D<"},
			{"hug", ":umarmung:"}, {"hurry", ":!!"}, {"hurry", "(WAITING)"}, {"hypnotized", "@-)"},
			{"hypnotized", "-)"}, {"confused", ":/"}, {"inlove", ":]"}, {"inlove", ":X"}, {"inlove", "*IN LOVE*"},
			{"inlove", "(LO)"}, {"inlove", "<3"}, {"inlove", ":x"}, {"kiss", "(FF)"}, {"kiss", ":kuss:"},
			{"kiss", ":-*"}, {"kiss", "[\u0438\u00a6\u0404\u0438\u00a6\u0404]"}, {"kiss", "<buziak>"}, {"kiss", ":-{}"},
			{"kiss", ":*"}, {"kiss", "*KISSING*"}, {"fingerup", "(Y)"}, {"lalala", "(LALALA)"}, {"lamp", ":IDEA:"},
			{"laughing", ":d"}, {"laughing", ":D"}, {"laughing", "<haha>"}, {"laughing", ":))"}, {"laughing", ":D"},
			{"laughing", "(\u0438\u00b0\u201e\u0437\u00ac\u2018)"},
			{"laughing", "[\u0435\ufffd\u00bb\u0435\ufffd\u00bb]"}, {"lips", ":*"}, {"lips", "*KISS*"}, {"lips", ":-*"},
			{"listeningmusic", "<muza>"}, {"listeningmusic", "[:-}"}, {"lol", ":-D"}, {"makeup", "(MAKEUP)"},
			{"mm", "(MM)"}, {"money", "(CASH)"}, {"money", "($)"}, {"moon", "(S)"}, {"laughing", "(LOL)"},
			{"hello", "(WAVE)"}, {"music", "(MUSIC)"}, {"music", "[:-}"}, {"nerd", "8-|"}, {"ninja", "(J)"},
			{"ninja", "(NINJA)"}, {"nothingtosay", ":-$"}, {"ok", "<okok>"}, {"on_phone", ":)]"}, {"party", "<:-P"},
			{"party", "*DANCE*"}, {"party", "<:O)"}, {"party", "(PARTY)"}, {"party", "<:-P"}, {"party", "*party*"},
			{"party", ":party:"}, {"party", "<:-P"}, {"phone", "(MP)"}, {"pizza", "(PI)"},
			{"pizza", "(\u0435\u0452\u0453\u0439\u0490\u00ad)"}, {"pizza", "(PL)"}, {"punch", "(PUNCH)"},
			{"rain", ":RAIN:"}, {"rofl", ":D"}, {"rofl", "(ROTFL)"}, {"rofl", "=))"}, {"rofl", ":]"},
			{"rofl", "(\u0435\u00a4\u00a7\u0437\u00ac\u2018)"}, {"rofl", "(ROFL)"}, {"rollig_eyes", "8-|"},
			{"rose", "@}->--"}, {"rose", "(f)"}, {"rose", "(F)"}, {"rose", "<kwiatek>"}, {"sad", ":["},
			{"party", "<:-P"}, {"sad", "*WORRIED*"}, {"rose", "(F)"}, {"sad", "*SIDEFROWN*"},
			{"sad", "[\u0436\u201a\u0406\u0435\u201a\u00b7]"}, {"sad", ":-("}, {"shake", "(SHAKE)"}, {"sick", ":&"},
			{"silent", ":-#"}, {"skype", "(SKYPE)"}, {"fingerscrossed", "(\u0435\u040f\u0407\u0437\u20ac\u00b1)"},
			{"sleepy", "|-)"}, {"sleepy", "*sleep*"}, {"sleepy", "I-)"}, {"smile", ":]"}, {"smile", ":-)"},
			{"party", "<:O)"}, {"party", "<O)"}, {"star", "(*)"}, {"star", ":STAR:"}, {"straight", ":-|"},
			{"stress", "<stres>"}, {"straight", ":-|"}, {"straight", ":-|"}, {"straight", ":|"}, {"sun", "(#)"},
			{"sun", ":sonne:"}, {"sunglasses", ":brille:"}, {"surprised", "=-O"}, {"surprised", ":-o"},
			{"surprised", "[\u0435\u0452\u0453\u0439\u00a9\u0459]"}, {"surprised", "O_O"}, {"princess", ":}"},
			{"surprised", ":o"}, {"heart", "(\u0438\u2030\u0406)"}, {"laughing", ":D"}, {"surprised", ":O"},
			{"surprised", ":-O"}, {"talk", "(\u0436\u0453\u0409\u0438\u00ae\u00b6)"}, {"talk", "(TALK)"},
			{"talk_hand", "=;"}, {"rose", "@}->--"}, {"thinking", "*-)"}, {"thinking", ":-?"}, {"thinking", "(THINK)"},
			{"laughing", "*BIGSMILE*"}, {"curious", "^o)"}, {"rain", "(RAIN)"}, {"thinking", "<mysli>"},
			{"thinking", "[\u0436\u0402\u045c\u0438\u0402\u0453]"}, {"drooling", "(\u0438\u20ac\u201d)"},
			{"thinking", ":?"}, {"thumbsup", "*THUMBS UP*"}, {"thinking", "(DT)"}, {"happy", ":)"}, {"timeout", ":-T"},
			{"tmi", "(TMI)"}, {"rose", "(F)"}, {"straight", ":-/"}, {"sad", ":("}, {"tongueout", ":p"},
			{"tongueout", ":-P"}, {"tongueout", ":P"}, {"tongueout", "=P"}, {"tongueout", ">:P"},
			{"tongueout", "(\u0438\u00b0\u0453\u0437\u0459\u00ae)"}, {"tongueout", "*TONGUE*"}, {"smirk", "(SMIRK)"},
			{"sad", ":{"}, {"inlove", ":x"}, {"sad", "(\u0439\u0459\u0455\u0438\u0457\u2021)"},
			{"tumbleweed", "(TUMBLEWEED)"}, {"vampire", ":["}, {"lips", "(\u0435\u0452\u00bb)"}, {"veryhappy", ":D"},
			{"happy", "[\u0435\u2018\u00b5\u0435\u2018\u00b5]"}, {"wait", ":WAIT:"}, {"wait", "(WAIT)"},
			{"mm", "(\u0435\u040f\u0408\u0437\u0405\u00a9)"}, {"waiting", ":-W"}, {"wasntme", "^#(^"},
			{"wasntme", "(\u0436\u00b7\ufffd\u0436\u00b0\u201d)"}, {"sleepy", "(\u0435\u040f\u2116\u0436\u00b0\u201d)"},
			{"wasntme", "8-)"}, {"wasntme", "(WASNTME)"}, {"wet", ":WET:"}, {"whew", "(WHEW)"},
			{"whew", "(\u0436\u00b1\u2014)"}, {"surprised", "(\u0436\u0453\u0409\u0436\u0403\u0452)"}, {"whew", "#:-S"},
			{"whew", "#-O"}, {"wince", ">.<"}, {"sleepy", "[\u0435\u203a\u00b0]"},
			{"cantchat", "[\u0439\u2013\u2030\u0435\ufffd\u0491]"}, {"silent", "[\u0435\u2122\u201c]"},
			{"sick", "[\u0437\u201d\u045f\u0437\u2014\u2026]"}, {"straight", "*STRAIGHT*"}, {"smug", ":->"},
			{"rofl", "[\u0435\u201c\u20ac\u0435\u201c\u20ac]"}, {"sun", ":SUN:"}, {"smirk", "^O)"}, {"wink", ";)"},
			{"wink", ";-)"}, {"wink", "(\u0435\u00b0\u0491\u0435\u00b0\u00ac)"}, {"smile", "=)"}, {"smile", ":)"},
			{"teeth", "8o|"}, {"stop", "*STOP*"}, {"sleepy", "|-("}, {"sad", "[\u0435\u201a\u00b7\u0435\u0457\u0453]"},
			{"sleepy", "|-)"}, {"silent", ":-$"}, {"sigh", ":-<"}, {"sick", "(\u0437\u201d\u045f\u0437\u2014\u2026)"},
			{"naughty", ">:)"}, {"crying", "[\u0436\u00b7\u0459]"}, {"shake", "(\u0434\u0451\u040c)"},
			{"rock_on", "\\M/"}, {"sad", "=("}, {"rofl", "<rotfl>"}, {"wasntme", "(CH)"}, {"wait", "(BRB)"},
			{"punch", "*|"}, {"wink", "[\u0436\u201c\u00a0\u0437\u045a\u0458]"}, {"wits_end", "~X("},
			{"puke", "(PUKE)"}, {"puke", ":-&"}, {"puke", "(\u0435\u0452\u0452)"}, {"sun", "(SUN)"},
			{"heart", "[\u0435\u0457\u0453]"}, {"wink", "*WINK*"}, {"wits_end", "(MD)"}, {"wondering", ":^)"},
			{"worried", ":-S"}, {"wondering", "(TR)"}, {"nod", "(NOD)"}, {"worried", ":S"}, {"worried", "*FRAZZLED*"},
			{"surprised", "=O"}, {"nail_biting", "(HU)"}, {"nail_biting", ":-SS"}, {"surprised", "*SCARED*"},
			{"money", ":MONEY:"}, {"music", "(NT)"}, {"mad", ":-\\"},
			{"inlove", "[\u0436\u201e\u203a\u0434\u0405\u00a0]"}, {"inlove", "*love*"}, {"moon", ":MOON:"},
			{"loser", "L-)"}, {"lips", "(K)"}, {"worried", "(WORRY)"}, {"party", "*DANCE*"}, {"liar", ":^O"},
			{"worried", ";-("}, {"laughing", "=D"}, {"laughing", ":-D"}, {"laughing", "*LAUGH*"},
			{"laughing", "*JOKINGLY*"}, {"yawn", ":-@"}, {"yawn", "(\u0435\u203a\u00b0)"}, {"yawn", "(YAWN)"},
			{"worried", ":s"}, {"rose", "*flower*"}, {"yawn", "|-)"}, {"yawn", "*YAWN*"}};
	
	/**
	 * Pairs are {display name, code}. The display name is the fillResources key for a rage_face
	 * drawable, and the code is the key in rageFacesUrlMaping. For example, {"Scared Yao",
	 * "*scared_yao*"} leads to R.drawable.rage_face_scared and to the address stored under
	 * "*scared_yao*". The same array is registered under "RAGE_FACES" in both tables and reached
	 * with '#'. Codes must keep their exact case and punctuation, e.g. "*Y_U_NO*" and "*hmm...*",
	 * because the address table is keyed by the same strings.
	 */
	private static String[][] ragefaces = {
												{"True Story", "*true_story*"},
												{"Troll Face", "*troll_face*"},
												{"gasp", "*gasp*"},
												{"Scared Yao", "*scared_yao*"},
												{"Cuteness Overload", "*cuteness_overload*"},
												{"Lol", "*lol*"},
												{"Smile", "*smile*"},
												{"Jackie Chan", "*jackie_chan*"},
												{"Trololol", "*trololol*"},
												{"Are You Kidding?", "*are_you_kidding*"},
												{"Not Bad", "*not_bad*"},
												{"Epic Win", "*epic_win*"},
												{"F_ck Yeah", "*f_ck_yeah*"},
												{"Dark Stare", "*dark_stare*"},
												{"Forever Alone", "*forever_alone*"},
												{"Y U NO", "*Y_U_NO*"},
												{"Desk Flip", "*desk_flip*"},
												{"No", "*NO*"},
												{"Kitteh Smile", "*kitteh_smile*"},
												{"Mother Of God", "*mother_of_god*"},
												{"Dude Come On", "*dude_come_on*"},
												{"You Don't Say?", "*you_dont_say?*"},
												{"GTFO", "*GTFO*"},
												{"Poker Face", "*poker_face*"},
												{"Sweet Jesus", "*sweet_jesus*"},
												{"Sad", "*sad*"},
												{"Hmm...", "*hmm...*"},
												{"Very Happy", "*very_happy*"},
												{"OMG", "*OMG*"},
												{"Freddie Mercury", "*freddie_mercury*"},
												{"Whyyyyy", "*Whyyyyy*"},
												{"FFFFUUUU", "*FFFFUUUU*"},
												{"Derpina", "*Derpina*"},
												{"Sad Crying", "*sad_crying*"},
												{"All The Things", "*all_the_things*"},
												{"Questioning", "*questioning*"},
												{"Okay", "*Okay*"},
												{"Oh God Why", "*oh_god_why*"},
												{"Feel Like A Sir", "*feel_like_a_sir*"}
	};
	
	/**
	 * used as a key for accessing all smileys set maps
	 */
	private final boolean SMILE_DESCR = true;
	
	/**
	 * used as a key for accessing all descriptions set maps
	 */
	private final boolean DESCR_SMILE = false;
	
	/**
	 * Filled by initStorage from the codes in ragefaces, one key per code, and empty until then.
	 * getRageFacesUrlMaping hands out this same table, so a caller holding it sees it filled once
	 * initStorage has run.
	 */
	private final Hashtable<String, String> rageFacesUrlMaping = new Hashtable<String, String>();
	
	/**
	 * Hashtable of the all smileys/rageFaces set maps. The key is DESCR_SMILE/SMILE_DESCR field 
	 * of the SmileysStorage and value is the another Hashtable with the key the set name
	 * and with the value the corresponding smile set
	 */
	private final Hashtable<Boolean, Hashtable<String, String[][]>> allSmileysMaps = new Hashtable<Boolean, Hashtable<String,String[][]>>();
	
	/**
	 * Set only at the end of initStorage, after both loads. An exception inside a load leaves it
	 * false, and the next initStorage call runs both loads again; each put then overwrites the key
	 * written before, so a rerun leaves the same entries.
	 */
	private boolean smilesLoaded = false;
	
	/**
	 * Fills nothing: allSmileysMaps and rageFacesUrlMaping stay empty until initStorage, so the
	 * two by-transport getters must not be called before it.
	 */
	public SmileysStorage(){
		
	}
	
	/**
	 * Loads the smileys sets and the rage faces URLs into the storage.
	 * Later calls do nothing.
	 */
	public synchronized void initStorage(){	
		// The check and the flag write both happen under this object's lock, so two threads
		// calling at once load only once: the second waits, then sees true and returns.
		if(smilesLoaded){
			return;
		}
		// Both loads must finish before smilesLoaded turns true; setting the flag first would let
		// a failed load leave the storage marked loaded with tables not filled.
		loadSmileyMaps();
		loadRageFacesUrlMaping();
		smilesLoaded = true;
	}
	
	private void loadSmileyMaps(){
		// Table for the SMILE_DESCR direction, mapping each set name to a smile_desc array. The
		// names put here must cover every string getSmileysSetKey returns, all 21 of them, or a
		// getter's inner get returns null.
		Hashtable<String, String[][]> smileToDescMap = new Hashtable<String, String[][]>();
		
		smileToDescMap.put("AOL",smile_desc_AOL );
		smileToDescMap.put("YAHOO",smile_desc_YAHOO );
		smileToDescMap.put("ICQ",smile_desc_ICQ );
		smileToDescMap.put("MYSPACE",smile_desc_MYSPACE );
		smileToDescMap.put("SKYPE",smile_desc_SKYPE );
		smileToDescMap.put("FACEBOOK",smile_desc_FACEBOOK );
		smileToDescMap.put("GOOGLE",smile_desc_GOOGLE );
		smileToDescMap.put("MSN_JABBER",smile_desc_MSN_JABBER );
		smileToDescMap.put("VKONTAKTE",smile_desc_VKONTAKTE );
		smileToDescMap.put("YANDEX",smile_desc_YANDEX );
		smileToDescMap.put("DEFAULT",smile_desc_DEFAULT );
		smileToDescMap.put("ODN",smile_desc_ODN );
		smileToDescMap.put("RENREN",smile_desc_RENREN );
		// The set name is "MIG33", while the fields are called smile_desc_MIG and desc_smile_MIG.
		// getSmileysSetKey returns "MIG33" for '3', so that name is the one to keep in step.
		smileToDescMap.put("MIG33",smile_desc_MIG );
		smileToDescMap.put("MAMBA",smile_desc_MAMBA );
		smileToDescMap.put("WEIBO",smile_desc_WEIBO );
		smileToDescMap.put("FETION",smile_desc_FETION );
		smileToDescMap.put("MEINVZ",smile_desc_MEINVZ );
		smileToDescMap.put("GADUGADU",smile_desc_GADUGADU );
		// "ALL_SMILES" and "RAGE_FACES" are reached by the symbol transports '$' and '#' rather
		// than by a network letter.
		smileToDescMap.put("ALL_SMILES",smile_desc_ALL );
		// ragefaces has no twin for the other direction, so the same array object is registered
		// here and again in the other table below. A write into it through either getter shows in
		// both.
		smileToDescMap.put("RAGE_FACES",ragefaces );
		
		// The literal true equals SMILE_DESCR and autoboxes to the same Boolean key, so
		// getSmileToDescByTransport finds this table. put replaces any table an earlier call
		// stored under that key.
		allSmileysMaps.put(true, smileToDescMap);
		
		// Table for the DESCR_SMILE direction, with the same 21 names mapped to the desc_smile
		// arrays. Keeping this name list identical to the one above lets every transport character
		// work in both getters.
		Hashtable<String, String[][]> descToSmileMap = new Hashtable<String, String[][]>();
		
		descToSmileMap.put("AOL",desc_smile_AOL );
		descToSmileMap.put("YAHOO",desc_smile_YAHOO );
		descToSmileMap.put("ICQ",desc_smile_ICQ );
		descToSmileMap.put("MYSPACE",desc_smile_MYSPACE );
		descToSmileMap.put("SKYPE",desc_smile_SKYPE );
		descToSmileMap.put("FACEBOOK",desc_smile_FACEBOOK );
		descToSmileMap.put("GOOGLE",desc_smile_GOOGLE );
		descToSmileMap.put("MSN_JABBER",desc_smile_MSN_JABBER );
		descToSmileMap.put("VKONTAKTE",desc_smile_VKONTAKTE );
		descToSmileMap.put("YANDEX",desc_smile_YANDEX );
		descToSmileMap.put("DEFAULT",desc_smile_DEFAULT );
		descToSmileMap.put("ODN",desc_smile_ODN );
		descToSmileMap.put("RENREN",desc_smile_RENREN );
		descToSmileMap.put("MIG33",desc_smile_MIG );
		descToSmileMap.put("MAMBA",desc_smile_MAMBA );
		descToSmileMap.put("WEIBO",desc_smile_WEIBO );
		descToSmileMap.put("FETION",desc_smile_FETION );
		descToSmileMap.put("MEINVZ",desc_smile_MEINVZ );
		descToSmileMap.put("GADUGADU",desc_smile_GADUGADU );
		descToSmileMap.put("ALL_SMILES",desc_smile_ALL );
		descToSmileMap.put("RAGE_FACES",ragefaces );
		
		// false equals DESCR_SMILE, the key getDescToSmileByTransport reads.
		allSmileysMaps.put(false, descToSmileMap);
	}
	
	/**
	 * Links each rage-face code to the address of its image, with 39 entries, one per ragefaces
	 * pair. Keys must equal the codes in ragefaces character for character, including case,
	 * underscores and punctuation such as "*you_dont_say?*", because Hashtable keys compare with
	 * String.equals. A code changed in one place but not the other yields null on lookup. The
	 * image file names do not always repeat the code word for word.
	 */
	private void loadRageFacesUrlMaping(){
		rageFacesUrlMaping.put("*true_story*" , "http://img.example/true_story.png");
		rageFacesUrlMaping.put("*troll_face*" , "http://img.example/troll_face.png");
		rageFacesUrlMaping.put("*gasp*" , "http://img.example/gasp.png");
		rageFacesUrlMaping.put("*scared_yao*" , "http://img.example/scared.png");
		rageFacesUrlMaping.put("*cuteness_overload*" , "http://img.example/cuteness_overload.png");
		rageFacesUrlMaping.put("*lol*" , "http://img.example/lol.png");
		rageFacesUrlMaping.put("*smile*" , "http://img.example/smile.png");
		rageFacesUrlMaping.put("*jackie_chan*" , "http://img.example/jackie_chan.png");
		rageFacesUrlMaping.put("*trololol*" , "http://img.example/trololol.png");
		rageFacesUrlMaping.put("*are_you_kidding*" , "http://img.example/are_you_kidding.png");
		rageFacesUrlMaping.put("*not_bad*" , "http://img.example/not_bad.png");
		rageFacesUrlMaping.put("*epic_win*" , "http://img.example/epic_win.png");
		rageFacesUrlMaping.put("*f_ck_yeah*" , "http://img.example/f_ck_yeah.png");
		rageFacesUrlMaping.put("*dark_stare*" , "http://img.example/dark_stare.png");
		rageFacesUrlMaping.put("*forever_alone*" , "http://img.example/forever_alone.png");
		rageFacesUrlMaping.put("*Y_U_NO*" , "http://img.example/y_u_no.png");
		rageFacesUrlMaping.put("*desk_flip*" , "http://img.example/desk_flip.png");
		rageFacesUrlMaping.put("*NO*" , "http://img.example/no.png");
		rageFacesUrlMaping.put("*kitteh_smile*" , "http://img.example/kitteh_smile.png");
		rageFacesUrlMaping.put("*mother_of_god*" , "http://img.example/mother_of_god.png");
		rageFacesUrlMaping.put("*dude_come_on*" , "http://img.example/dude_come_on.png");
		rageFacesUrlMaping.put("*you_dont_say?*" , "http://img.example/you_dont_say.png");
		rageFacesUrlMaping.put("*GTFO*" , "http://img.example/gtfo.png");
		rageFacesUrlMaping.put("*poker_face*" , "http://img.example/poker_face.png");
		rageFacesUrlMaping.put("*sweet_jesus*" , "http://img.example/sweet_jesus.png");
		rageFacesUrlMaping.put("*sad*" , "http://img.example/sad.png");
		rageFacesUrlMaping.put("*hmm...*" , "http://img.example/hmm.png");
		rageFacesUrlMaping.put("*very_happy*" , "http://img.example/happy.png");
		rageFacesUrlMaping.put("*OMG*" , "http://img.example/omg.png");
		rageFacesUrlMaping.put("*freddie_mercury*" , "http://img.example/freddie_mercury.png");
		rageFacesUrlMaping.put("*Whyyyyy*" , "http://img.example/whyyy.png");
		rageFacesUrlMaping.put("*FFFFUUUU*" , "http://img.example/fffuuu.png");
		rageFacesUrlMaping.put("*Derpina*" , "http://img.example/derpina.png");
		rageFacesUrlMaping.put("*sad_crying*" , "http://img.example/crying.png");
		rageFacesUrlMaping.put("*all_the_things*" , "http://img.example/all_the_things.png");
		rageFacesUrlMaping.put("*questioning*" , "http://img.example/questioning.png");
		rageFacesUrlMaping.put("*Okay*" , "http://img.example/okay.png");
		rageFacesUrlMaping.put("*oh_god_why*" , "http://img.example/oh_god_why.png");
		rageFacesUrlMaping.put("*feel_like_a_sir*" , "http://img.example/feel_like_a_sir.png");
	}
	
	/**
	 * @return Hashtable<String,String> mapping the rage face codes to their image URLs
	 */
	public Hashtable<String, String> getRageFacesUrlMaping(){
		// Returns the field itself, not a copy, so entries a caller adds or removes change the
		// storage's own table. Before initStorage the table is empty.
		return rageFacesUrlMaping;
	}
	
	/**
	 * Builds a new table on each call, mapping description names to R.drawable ids; this is the
	 * link that turns the first column of the pair arrays into an image. It does not read
	 * allSmileysMaps and needs no initStorage. Keys are case-sensitive, so "smile" (smiley_amused)
	 * for emoticon descriptions and "Smile" (rage_face_smile) for ragefaces display names are
	 * separate entries. A description with no key here gets null from get.
	 */
	public Hashtable<String,Integer> fillResources()
	{
		Hashtable<String,Integer> resources = new Hashtable<String,Integer>();
		resources.put("amuse", R.drawable.smiley_amused);
		resources.put("ablush", R.drawable.smiley_ablush);
		resources.put("amused", R.drawable.smiley_amused);
		resources.put("angel", R.drawable.smiley_angel);
		resources.put("angry", R.drawable.smiley_angry);
		resources.put("badill", R.drawable.smiley_badill);
		resources.put("beer", R.drawable.smiley_beer);
		resources.put("broken_heart", R.drawable.smiley_broken_heart);
		resources.put("call", R.drawable.smiley_call);
		resources.put("clap", R.drawable.smiley_clap);
		resources.put("clever", R.drawable.smiley_clever);
		resources.put("clown", R.drawable.smiley_clown);
		resources.put("confused", R.drawable.smiley_confused);
		resources.put("cool", R.drawable.smiley_cool); 
		resources.put("cowboy", R.drawable.smiley_cowboy);
		resources.put("crying", R.drawable.smiley_crying);
		resources.put("day_dreaming", R.drawable.smiley_day_dreaming);
		resources.put("devil", R.drawable.smiley_devil);
		resources.put("donotchat", R.drawable.smiley_donotchat);
		resources.put("dont_see", R.drawable.smiley_dont_see); 
		resources.put("drooling", R.drawable.smiley_drooling);
		resources.put("dull", R.drawable.smiley_dull);
		resources.put("eyebrow", R.drawable.smiley_eyebrow);
		resources.put("eyelashes", R.drawable.smiley_eyelashes);
		resources.put("fingerdown", R.drawable.smiley_fingerdown);
		resources.put("fingerup", R.drawable.smiley_fingerup);
		resources.put("heart", R.drawable.smiley_heart);
		resources.put("hello", R.drawable.smiley_hello);
		resources.put("hug", R.drawable.smiley_hug);
		resources.put("hurry", R.drawable.smiley_hurry);
		resources.put("hypnotized", R.drawable.smiley_hypnotized);
		resources.put("inlove", R.drawable.smiley_inlove);
		resources.put("kiss", R.drawable.smiley_kiss); 
		resources.put("laughing", R.drawable.smiley_laughing);
		resources.put("liar", R.drawable.smiley_liar);
		resources.put("lips", R.drawable.smiley_lips);
		resources.put("loser", R.drawable.smiley_loser);
		resources.put("nail_biting", R.drawable.smiley_nail_biting);
		resources.put("on_phone", R.drawable.smiley_on_phone);
		resources.put("party", R.drawable.smiley_party);
		resources.put("puke", R.drawable.smiley_puke);
		resources.put("rock_on", R.drawable.smiley_rock_on);
		resources.put("rofl", R.drawable.smiley_rofl);
		resources.put("rollig_eyes", R.drawable.smiley_rollig_eyes);
		resources.put("rose", R.drawable.smiley_rose);
		resources.put("sad", R.drawable.smiley_sad);
		resources.put("sigh", R.drawable.smiley_sigh);
		resources.put("silent", R.drawable.smiley_silent);
		resources.put("sleepy", R.drawable.smiley_sleepy);
		resources.put("smug", R.drawable.smiley_smug);
		resources.put("straight", R.drawable.smiley_stright);
		resources.put("surprised", R.drawable.smiley_surprised);
		resources.put("talk_hand", R.drawable.smiley_talk_hand);
		resources.put("think", R.drawable.smiley_think);
		resources.put("timeout", R.drawable.smiley_timeout);
		resources.put("tongueout", R.drawable.smiley_tongueout);
		resources.put("waiting", R.drawable.smiley_waiting);
		resources.put("wasntme", R.drawable.smiley_wasntme);
		resources.put("whew", R.drawable.smiley_whew);
		resources.put("wink", R.drawable.smiley_wink);
		resources.put("wits_end", R.drawable.smiley_wits_end);
		resources.put("worried", R.drawable.smiley_worried);
		resources.put("yawn", R.drawable.smiley_yawn);
		resources.put("evil", R.drawable.smiley_evil);
		resources.put("annoyed", R.drawable.smiley_annoyed);
		resources.put("wondering", R.drawable.smiley_wondering);
		resources.put("happy", R.drawable.smiley_happy);
		resources.put("star", R.drawable.smiley_star); 
		resources.put("cake", R.drawable.smiley_cake);
		resources.put("cocktail", R.drawable.smiley_cocktail);
		resources.put("coffee", R.drawable.smiley_coffee);
		resources.put("pizza", R.drawable.smiley_pizza);
		resources.put("money", R.drawable.smiley_money);
		resources.put("music", R.drawable.smiley_music);
		resources.put("email", R.drawable.smiley_email);
		resources.put("moon", R.drawable.smiley_moon);
		resources.put("disappointed", R.drawable.smiley_disappointed);
		resources.put("wait", R.drawable.smiley_wait);
		resources.put("bayan", R.drawable.smiley_bayan); 
		resources.put("sun", R.drawable.smiley_sun);
		resources.put("wet", R.drawable.smiley_wet);
		resources.put("rain", R.drawable.smiley_rain); 
		resources.put("cold", R.drawable.smiley_cold);
		resources.put("bomb", R.drawable.smiley_bomb);
		resources.put("earth", R.drawable.smiley_earth);
		resources.put("lamp", R.drawable.smiley_lamp); 
		resources.put("wince", R.drawable.smiley_wince);
		resources.put("alien", R.drawable.smiley_alien);
		resources.put("baring_teeth", R.drawable.smiley_baring_teeth);
		resources.put("envy", R.drawable.smiley_envy);
		resources.put("flirt_male", R.drawable.smiley_flirt_male);
		resources.put("freezing", R.drawable.smiley_freezing);
		resources.put("ghost", R.drawable.smiley_ghost);
		resources.put("groucho", R.drawable.smiley_groucho);
		resources.put("ninja", R.drawable.smiley_ninja); 
		resources.put("princess", R.drawable.smiley_princess);
		resources.put("punch", R.drawable.smiley_punch);
		resources.put("secret", R.drawable.smiley_secret);
		resources.put("smirk", R.drawable.smiley_smirk); 
		resources.put("vampire", R.drawable.smiley_vampire);
		resources.put("bandit",  R.drawable.smiley_bandit);
		resources.put("bow", R.drawable.smiley_bow);
		resources.put("chuckle", R.drawable.smiley_chuckle);
		resources.put("clock",R.drawable.smiley_clock);
		resources.put("dance", R.drawable.smiley_dance);
		resources.put("doh", R.drawable.smiley_doh);
		resources.put("emo", R.drawable.smiley_emo);
		resources.put("facepalm",R.drawable.smiley_facepalm); 
		resources.put("film", R.drawable.smiley_film); 
		resources.put("fingerscrossed", R.drawable.smiley_fingerscrossed);
		resources.put("flex", R.drawable.smiley_flex);
		resources.put("handshake", R.drawable.smiley_handshake);
		resources.put("heidy", R.drawable.smiley_heidy);
		resources.put("highfive", R.drawable.smiley_highfive); 
		resources.put("lalala", R.drawable.smiley_lalala);
		resources.put("makeup", R.drawable.smiley_makeup);
		resources.put("mm", R.drawable.smiley_mm);
		resources.put("nod", R.drawable.smiley_nod); 
		resources.put("phone", R.drawable.smiley_phone);
		resources.put("shake", R.drawable.smiley_shake);
		resources.put("skype", R.drawable.smiley_skype);
		resources.put("talk", R.drawable.smiley_talk);
		resources.put("tmi", R.drawable.smiley_tmi); 
		resources.put("tumbleweed", R.drawable.smiley_tumbleweed);
		resources.put("sick", R.drawable.smiley_sick);
		// From here many keys have no image of their own and reuse another one: veryhappy draws
		// smiley_laughing, blushing smiley_ablush and disgust smiley_worried. These keys exist
		// because sets such as desc_smile_MIG and desc_smile_ICQ use these description words.
		resources.put("veryhappy", R.drawable.smiley_laughing);
		resources.put("blushing", R.drawable.smiley_ablush);
		resources.put("disgust", R.drawable.smiley_worried);
		resources.put("curious", R.drawable.smiley_smirk);
		resources.put("cheeky", R.drawable.smiley_tongueout);
		resources.put("nerd", R.drawable.smiley_clever);
		resources.put("flower", R.drawable.smiley_rose);
		resources.put("love", R.drawable.smiley_inlove);
		resources.put("loveyou", R.drawable.smiley_inlove);
		// bell shares smiley_clock with clock. The escape code that desc_smile_WEIBO files under
		// bell is filed under clock in the ALL arrays, so it shows the same picture either way.
		resources.put("bell", R.drawable.smiley_clock);
		resources.put("thinking", R.drawable.smiley_think);
		resources.put("tear", R.drawable.smiley_crying);
		resources.put("shutup", R.drawable.smiley_donotchat);
		resources.put("shy", R.drawable.smiley_ablush);
		resources.put("sleep", R.drawable.smiley_sleepy);
		resources.put("naughty", R.drawable.smiley_chuckle);
		resources.put("ok", R.drawable.smiley_nod);
		resources.put("awarmsmile", R.drawable.smiley_rofl);
		resources.put("teeth", R.drawable.smiley_baring_teeth);
		resources.put("confidentiality", R.drawable.smiley_donotchat);
		resources.put("eyeroll", R.drawable.smiley_rollig_eyes);
		resources.put("brokenheart", R.drawable.smiley_broken_heart);
		resources.put("fool", R.drawable.smiley_dull);
		// smile, used by the FACEBOOK, FETION, MEINVZ, GADUGADU and ICQ sets, draws the same
		// smiley_amused as amused. A smiling face therefore looks the same whichever of the two
		// descriptions a set files it under.
		resources.put("smile", R.drawable.smiley_amused);
		resources.put("cry", R.drawable.smiley_crying);
		resources.put("great", R.drawable.smiley_fingerup);
		resources.put("blinking", R.drawable.smiley_wink);
		resources.put("fallingasleep", R.drawable.smiley_yawn);
		resources.put("gross", R.drawable.smiley_sick);
		resources.put("cantchat", R.drawable.smiley_donotchat);
		// listeningmusic draws smiley_dance rather than smiley_music. As a result, "[:-}", filed
		// under listeningmusic in desc_smile_ICQ and under music in desc_smile_YANDEX, shows
		// different images depending on the transport.
		resources.put("listeningmusic", R.drawable.smiley_dance);
		resources.put("lol", R.drawable.smiley_rofl);
		resources.put("drinking", R.drawable.smiley_beer);
		resources.put("thumbsup", R.drawable.smiley_fingerup);
		resources.put("thumbsdown", R.drawable.smiley_fingerdown);
		resources.put("nothingtosay", R.drawable.smiley_stright);
		resources.put("stop", R.drawable.smiley_tmi);
		resources.put("mad", R.drawable.smiley_annoyed);
		resources.put("bored", R.drawable.smiley_stright);
		resources.put("straight-faced", R.drawable.smiley_stright);
		resources.put("giggling", R.drawable.smiley_chuckle);
		// emo was already put above with the same drawable. Hashtable.put replaces the earlier
		// value for an equal key, so when a key appears twice the later line decides the image;
		// the same holds for hug and rose below.
		resources.put("emo", R.drawable.smiley_emo);
		resources.put("sunglasses", R.drawable.smiley_cool);
		resources.put("heartless", R.drawable.smiley_broken_heart);
		resources.put("hug", R.drawable.smiley_hug);
		resources.put("hmm", R.drawable.smiley_wondering);
		resources.put("stress", R.drawable.smiley_nail_biting);
		resources.put("doubtfull", R.drawable.smiley_rollig_eyes);
		resources.put("silence", R.drawable.smiley_donotchat);
		resources.put("frown", R.drawable.smiley_sad);
		resources.put("kisses", R.drawable.smiley_lips);
		resources.put("rose", R.drawable.smiley_rose);
		resources.put("scream", R.drawable.smiley_wits_end);
				
		// Rage-face keys are the display names from the first column of ragefaces, not their
		// starred codes. "Troll Face" finds rage_face_troll_face, while "*troll_face*" finds
		// nothing here because it is a key of rageFacesUrlMaping.
		resources.put("True Story", R.drawable.rage_face_true_story);
		resources.put("Troll Face", R.drawable.rage_face_troll_face);
		resources.put("gasp", R.drawable.rage_face_gasp);
		resources.put("Scared Yao", R.drawable.rage_face_scared);
		resources.put("Cuteness Overload", R.drawable.rage_face_cuteness_overload);
		resources.put("Lol", R.drawable.rage_face_lol);
		// "Smile" with a capital differs from the "smile" key above, which draws smiley_amused; a
		// ragefaces display name must keep its exact case to reach its rage_face drawable.
		resources.put("Smile", R.drawable.rage_face_smile);
		resources.put("Jackie Chan", R.drawable.rage_face_jackie_chan);
		resources.put("Trololol", R.drawable.rage_face_trololol);
		resources.put("Are You Kidding?", R.drawable.rage_face_are_you_kidding);
		resources.put("Not Bad", R.drawable.rage_face_not_bad);
		resources.put("Epic Win", R.drawable.rage_face_epic_win);
		resources.put("F_ck Yeah", R.drawable.rage_face_f_ck_yeah);
		resources.put("Dark Stare", R.drawable.rage_face_dark_stare);
		resources.put("Forever Alone", R.drawable.rage_face_forever_alone);
		resources.put("Y U NO", R.drawable.rage_face_y_u_no);
		resources.put("Desk Flip", R.drawable.rage_face_desk_flip);
		resources.put("No", R.drawable.rage_face_no);
		resources.put("Kitteh Smile", R.drawable.rage_face_kitteh_smile);
		resources.put("Dude Come On", R.drawable.rage_face_dude_come_on);
		resources.put("You Don't Say?", R.drawable.rage_face_you_dont_say);
		resources.put("GTFO", R.drawable.rage_face_gtfo);
		resources.put("Poker Face", R.drawable.rage_face_poker_face);
		resources.put("Sweet Jesus", R.drawable.rage_face_sweet_jesus);
		resources.put("Sad", R.drawable.rage_face_sad);
		resources.put("Hmm...", R.drawable.rage_face_hmm);
		resources.put("Very Happy", R.drawable.rage_face_happy);
		resources.put("OMG", R.drawable.rage_face_omg);
		resources.put("Freddie Mercury", R.drawable.rage_face_freddie_mercury);
		resources.put("Whyyyyy", R.drawable.rage_face_whyyy);
		resources.put("FFFFUUUU", R.drawable.rage_face_fffuuu);
		resources.put("Derpina", R.drawable.rage_face_derpina);
		resources.put("Sad Crying", R.drawable.rage_face_crying);
		resources.put("All The Things", R.drawable.rage_face_all_the_things);
		resources.put("Questioning", R.drawable.rage_face_questioning);
		resources.put("Okay", R.drawable.rage_face_okay);
		resources.put("Oh God Why", R.drawable.rage_face_oh_god_why);
		// Mother Of God sits after Oh God Why here, though it is twentieth in ragefaces. Order in
		// a Hashtable does not matter; what matters is that each of the 39 display names has a
		// key.
		resources.put("Mother Of God", R.drawable.rage_face_mother_of_god);
		resources.put("Feel Like A Sir", R.drawable.rage_face_feel_like_a_sir);
		
		// The table is handed to the caller and not kept, so changes to it do not affect later
		// calls, which build a new one.
		return resources;
	}
	
	/**
	 * Method to return the smileys set for the corresponding transport
	 * @param network char representing the transport
	 * @return the String[][] containing the smileys set for the transport
	 */
	public String[][] getSmileToDescByTransport(char network){
		// allSmileysMaps.get(SMILE_DESCR) gives the table of smile_desc arrays, and the set name
		// then picks one. Before initStorage the first get returns null and the chained get throws
		// NullPointerException. Afterwards any char yields an array, because every name
		// getSmileysSetKey returns is registered: 'Y' gives "YAHOO" and smile_desc_YAHOO, while
		// 'q' gives "DEFAULT" and smile_desc_DEFAULT.
		return allSmileysMaps.get(SMILE_DESCR).get(getSmileysSetKey(network) );
	}
	
	/**
	 * Method to return the descriptions set for the corresponding transport
	 * @param network char representing the transport
	 * @return the String[][] containing the descriptions set for the transport
	 */
	public String[][] getDescToSmileByTransport(char network){
		// Same chain through the DESCR_SMILE table, so 'A' gives "AOL" and desc_smile_AOL, sorted
		// by description. The same precondition applies: calling this before initStorage throws
		// NullPointerException at the second get.
		return allSmileysMaps.get(DESCR_SMILE).get(getSmileysSetKey(network) );
	}
	
	// maps the transport character to the name of its smileys set
	private String getSmileysSetKey(char network){
		// Starts at "DEFAULT", so any character not tested below, including lower-case forms of
		// the tested letters, falls back to that set. The chain compares exact char values, so 'a'
		// does not reach "AOL".
		String key ="DEFAULT";
		
		if(network== 'A'){
			key ="AOL";
		}else if(network== 'Y'){
			key ="YAHOO";
		}else if(network== 'I'){
			key ="ICQ";
		}else if(network== 'P'){
			key ="MYSPACE";
		}else if(network== 'K'){
			key ="SKYPE";
		}else if(network== 'F'){
			key ="FACEBOOK";
		}else if(network== 'J'){
			// 'J' above and 'M' here both lead to "MSN_JABBER"; they are separate branches with
			// the same result.
			key ="MSN_JABBER";
		}else if(network== 'M'){
			key ="MSN_JABBER";
		}else if(network== '4' || network== 'V'){
			key ="VKONTAKTE";
		}else if(network== 'X'){
			key ="YANDEX";
		}else if(network== 'O'){
			key ="ODN";
		}else if(network== 'D'){
			key ="RENREN";
		}else if(network== 'B'){
			// 'B' also leads to "SKYPE", the same set as 'K' above, so both transports get the
			// same pair of arrays.
			key ="SKYPE";	
		}else if (network == 'G') {
			key = "GOOGLE";
		}else if (network == '3') {
			// Digits select some sets: '3' gives "MIG33", '8' "MAMBA", '9' "MEINVZ" and '1'
			// "GADUGADU". These are char literals, so they match the digit characters, not the
			// chars whose numeric value is 3, 8, 9 or 1.
			key = "MIG33";
		}else if (network == '8') {
			key = "MAMBA";
		}else if (network == 'U') {
			key = "WEIBO";
		}else if (network == 'H') {
			key = "FETION";
		}else if (network == '9') {
			key = "MEINVZ";
		}else if (network == '1') {
			key = "GADUGADU";
		}else if (network == '#') {
			// '#' selects "RAGE_FACES", under which the same ragefaces array sits in both tables,
			// so both getters return that one array.
			key = "RAGE_FACES";
		}else if (network == '$') {
			// '$' selects "ALL_SMILES", the merged arrays in which one code can carry several
			// descriptions.
			key = "ALL_SMILES";
		}
		// loadSmileyMaps registers every string this method can return in both tables, so after
		// initStorage the getters never get null for any char. A new transport needs its name
		// added here and in both tables there.
		return key;
	}
}
