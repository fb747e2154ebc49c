/*
 * Defines the string constants for the XML declaration and the tags of a chat archive document.
 * Tags come in begin/end pairs, which is the shape the tag-search methods of
 * ITArchiveChatDataRoutinues take as arguments.
 */
package sydavex;

/**
 * Declared without public, so only types in package sydavex can name it; its fields are implicitly
 * public, static and final.
 */
interface ITArchiveChatDataConstants {
	/**
	 * ARCHIVE file tags for XML document file tag header.
	 */
	static final String XMLHEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	/**
	 * ARCHIVE file tags for archive file data.
	 */
	static final String STARTPLACEHISTORY = "< archive>";
	/**
	 * Both archive tags have a space after the opening angle bracket, so an exact text search
	 * matches only that spelling.
	 */
	static final String ENDPLACEHISTORY = "< /archive>";

	/**
	 * ARCHIVE file tags for sub set of IM data.
	 */
	static final String STARTCHATREC = "<chatrec>";
	/**
	 * Tag searches use indexOf, so each tag must match case and spelling exactly.
	 */
	static final String ENDCHATREC = "</chatrec>";
	static final String STARTCHATPOSTER = "<username>";
	static final String ENDCHATPOSTER = "</username>";
	static final String STARTCHATTEXT = "<imtext>";
	static final String ENDCHATTEXT = "</imtext>";
	static final String STARTTIME = "<time>";
	static final String ENDTIME = "</time>";

	/**
	 * ARCHIVE file tags for file attributes.
	 */
	static final String STARTCHATHEADER = "<chatheader>";
	static final String ENDCHATHEADER = "</chatheader>";
	static final String STARTARCHIVESIZE = "<archivesize>";
	static final String ENDARCHIVESIZE = "</archivesize>";
	static final String STARTPOSTERNAME = "<postername>";
	static final String ENDPOSTERNAME = "</postername>";
	static final String STARTSTID = "<stid>";
	static final String ENDSTID = "</stid>";
	static final String STARTSERVERNAME = "<servername>";
	static final String ENDSERVERNAME = "</servername>";
	static final String STARTPLACENAME = "<placename>";
	static final String ENDPLACENAME = "</placename>";
	static final String STARTCREATETIME = "<createtime>";
	static final String ENDCREATETIME = "</createtime>";
	static final String STARTISLOGGED = "<islogged>";
	static final String ENDISLOGGED = "</islogged>";

	static final String STARTPROBLEMTYPE = "<problemtype>";
	static final String ENDPROBLEMTYPE = "</problemtype>";
	static final String STARTRECORDTYPE = "<recordtype>";
	static final String ENDRECORDTYPE = "</recordtype>";
	static final String STARTNOTESUNIQUEID = "<notesuniqueid>";
	static final String ENDNOTESUNIQUEID = "</notesuniqueid>";
	static final String STARTPLACELOGGERNAME = "<placeloggername>";
	static final String ENDPLACELOGGERNAME = "</placeloggername>";
	/**
	 * From here the pairs are named plain and SLASH_ rather than START and END, and a constant's
	 * name can differ from its tag text: ARCHIVE_AGE_LIMIT holds <isArchiveAgeLimit>.
	 */
	static final String ARCHIVE_AGE_LIMIT = "<isArchiveAgeLimit>";
	static final String SLASH_ARCHIVE_AGE_LIMIT = "</isArchiveAgeLimit>";
	static final String COMPRESS_ARCHIVE = "<compressedArchive>";
	static final String SLASH_COMPRESS_ARCHIVE = "</compressedArchive>";
	static final String LIST_ENTERED_USERS_LIMIT = "<listEnteredUsersLimit>";
	static final String SLASH_LIST_ENTERED_USERS_LIMIT = "</listEnteredUsersLimit>";
	static final String ENTERED_USERS_LIST = "<enteredUsersList>";
	static final String SLASH_ENTERED_USERS_LIST = "</enteredUsersList>";
	static final String ENTERED_USER_INFO = "<enteredUserInfo>";
	static final String SLASH_ENTERED_USER_INFO = "</enteredUserInfo>";
	static final String TASK_IDENTIFIERS = "<taskIdentifiers>";
	static final String SLASH_TASK_IDENTIFIERS = "</taskIdentifiers>";
	/**
	 * TASK_IDENTIFIER holds <identifiers>, not a tag spelled like its name.
	 */
	static final String TASK_IDENTIFIER = "<identifiers>";
	static final String SLASH_TASK_IDENTIFIER = "</identifiers>";
	static final String REQUESTOR_NAME = "<requestorName>";
	static final String SLASH_REQUESTOR_NAME = "</requestorName>";
	/**
	 * The <chattxt> pair is separate from STARTCHATTEXT, which holds <imtext>, despite the
	 * near-identical names.
	 */
	static final String STARTCHATTXT = "<chattxt>";
	static final String ENDCHATTXT = "</chattxt>";

}
