/*
 * Holds one magazine issue's catalog record, which Jackson fills from the JSON keys named in the
 * @JsonProperty annotations, and serves it to the UI through IssueInfo. The three support flags
 * are combined into one active format. The date fields stay as raw strings and are parsed into
 * Date objects only when a date getter is called. The issue name is the source for the name, the
 * reader display title and the author, while title is kept separately.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import melnevex.lib.format.FileFormat;
import melnevex.lib.util.DateUtils;
import melnevex.lib.loader.CoverDownloadTask;
import melnevex.lib.ui.touch.model.IssueInfo;

import org.json.JSONObject;

public class MagazineIssueInfo implements IssueInfo {

	/**
	 * Kept as the raw text from the response. getIssuePublishDate and getIssueAddedToLibraryDate
	 * parse it on every call, so a malformed value only shows up at that point.
	 */
	@JsonProperty("availableDate")
	private String availableDate;
	
	/**
	 * releaseDate is stored and exposed through its accessors, but neither date getter below reads
	 * it.
	 */
	@JsonProperty("releaseDate")
	private String releaseDate;
	
	@JsonProperty("paperPrintLength")
	private int paperPrintLength;
	
	@JsonProperty("isDisney")
	private boolean isDisney;
	
	public String getAvailableDate() {
		return availableDate;
	}

	public String getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(String releaseDate) {
		this.releaseDate = releaseDate;
	}

	public void setIsDisney(boolean isDisney) {
		this.isDisney = isDisney;
	}

	public int getPaperPrintLength() {
		return paperPrintLength;
	}

	public void setAvailableDate(String availableDate) {
		this.availableDate = availableDate;
	}

	public void setDigitalSizeDisplayText(String digitalSizeDisplayText) {
		this.digitalSizeDisplayText = digitalSizeDisplayText;
	}

	public void setSupportsEpub(boolean supportsEpub) {
		this.supportsEpub = supportsEpub;
	}

	public void setSupportsIxvavel(boolean supportsIxvavel) {
		this.supportsIxvavel = supportsIxvavel;
	}

	public void setSupportsPdf(boolean supportsPdf) {
		this.supportsPdf = supportsPdf;
	}

	/**
	 * When the JSON has no such key, Jackson leaves the field initializers in place, so these
	 * strings stay "" rather than null. An explicit JSON null still overwrites them with null.
	 */
	@JsonProperty("issueName")
	private String issueName = "";
	@JsonProperty("title")
	private String title ="";
	
	@JsonProperty("magazineName")
	private String magazineName ="";
	@JsonProperty("magazineCode")
	private String magazineCode ="";
	
	@JsonProperty("supportsIxvavel")
	private boolean supportsIxvavel;
	
	@JsonProperty("supportsEpub")
	private boolean supportsEpub;
	@JsonProperty("supportsPdf")
	private boolean supportsPdf;
	/**
	 * Kept exactly as sent. getActiveFormat ignores it and reads only the three support flags.
	 */
	@JsonProperty("digitalFormat")
	private String digitalFormat;
	/**
	 * The byte counts are ints, and the display texts beside them are separate strings from the
	 * response, not computed from the counts.
	 */
	@JsonProperty("digitalInteractiveSizeByteCount")
	private int digitalInteractiveSizeByteCount;
	
	@JsonProperty("digitalInteractiveSizeDisplayText")
	private String digitalInteractiveSizeDisplayText;
	
	@JsonProperty("digitalSizeByteCount")
	private int digitalSizeByteCount;
	
	@JsonProperty("digitalSizeDisplayText")
	private String digitalSizeDisplayText;
	
	@JsonProperty("digitalPageCount")
	private int digitalPageCount;
	@JsonProperty("coverImageUrl")
	private String coverImageUrl = "";
	
	@JsonProperty("code")
	private String code ="";
	
	/**
	 * Bound to the JSON key "permissionLevel" despite the field's spelling. setPermissionLevel and
	 * getPermissionLevel are its only accessors.
	 */
	@JsonProperty("permissionLevel")
	private int _permisisonLevel;
	
	/**
	 * Stored as a number. getAudioId hands it out as text.
	 */
	@JsonProperty("audioId")
	private int audioId;


	public boolean isSupportsPdf() {
		return supportsPdf;
	}

	public boolean isSupportsIxvavel() {
		return supportsIxvavel;
	}

	public boolean isSupportsEpub() {
		return supportsEpub;
	}

	
	

	/**
	 * Returns the same field as getAvailableDate. Both date getters go through this method.
	 */
	public String getAvalibleDate() {
		return availableDate;
	}

	public String getDigitalFormat() {
		return digitalFormat;
	}

	public int getDigitalInterActiveByteSize() {
		return digitalInteractiveSizeByteCount;
	}

	public String getDigitalInterActiveDisplayText() {
		return digitalInteractiveSizeDisplayText;

	}

	public int getFileSizeByteCount() {
		return digitalSizeByteCount;
	}

	public String getDigitalSizeDisplayText() {
		return digitalSizeDisplayText;
	}

	public int getDigitalPageCount() {
		return digitalPageCount;
	}
	
	
	public String getIssueName() {
		return issueName;
	}
	
	public void setIssueName(String issueName) {
		this.issueName = issueName;
	}
	
	@Override
	public String getTitle() {
		return title;
	}

	public boolean isDisney() {
		return isDisney;
	}

	@Override
	public FileFormat getActiveFormat() {
		// The order of checks sets precedence: PDF, then Epub, then Ixvavel. For example,
		// supportsPdf and supportsEpub both true gives PDF. If all three flags are false, the
		// result is NONE.
		return isPDFFormat() ? FileFormat.PDF : (isEpubFormat() ? FileFormat.Epub
				: (isIxvavelFormat() ? FileFormat.IXVAVEL : FileFormat.NONE));
	}

	public void setTitle(String title) {
		this.title = title;
	}


	

	/**
	 * Taken from issueName, not title. getDisplayTitleReader and getAuthor resolve to this same
	 * value.
	 */
	@Override
	public String getName() {
		return issueName;
	}

	
	@Override
	public String getMagazineName() {
		return magazineName ;
	}

	/**
	 * Read from the JSON key "code", which is separate from magazineCode.
	 */
	@Override
	public String getIssueCode() {
		return code;
	}

	public void setMagazineName(String magazineName) {
		this.magazineName = magazineName;
	}

	


	@Override
	public String getMagazineCode() {
		return magazineCode;
	}

	@Override
	public String getDisplayTitleReader() {
		return getName();
	}

	@Override
	public int getMagazineIssueType() {
		return 0;
	}

	@Override
	public boolean isSample() {
		return false;
	}

	public String getCoverUrl() {
		return coverImageUrl;
	}

	/**
	 * These three mirror the support flags one to one, and getActiveFormat reads the flags only
	 * through them.
	 */
	public boolean isEpubFormat() {
		return supportsEpub;
	}

	public boolean isPDFFormat() {
		return  supportsPdf;
	}

	public boolean isIxvavelFormat() {
		return supportsIxvavel;
	}

	@Override
	public boolean isInvert() {
		return false;
	}

	public JSONObject parseToJson() {
		return null;
	}

	public void setIsDownloadedCover(boolean downloaded) {


	}

	public void setIsDownloadedContent(boolean downloaded) {


	}

	public boolean isDownloadedCover() {
		return false;
	}

	public boolean isDownloadedContent() {
		return false;
	}

	public int getCurrentCoverSize() {
		return 0;
	}

	public int getMaxCoverSize() {
		return 0;
	}

	public void setCurrentCoverSize(int size) {


	}

	public void setMaxCoverSize(int size) {
	
		
	}

	public void setCurrentContentSize(int size) {
		

	}

	public void setMaxContentSize(int size) {
		
		

	}

	public int getCurrentCoverPercent() {
		return 0;
	}

	@Override
	public int getCurrentContentPercent() {
		return 0;
	}

	public void setProgressDownloadCoverListener(CoverDownloadTask listener) {
	

	}

	public void removeProgressDownloadCoverListener(CoverDownloadTask listener) {
		

	}

	public void clearProgressDownloadListener() {
		

	}

	/**
	 * This getter and getIssueAddedToLibraryDate both pass availableDate to
	 * DateUtils.parseIsoToDate, so the two always return equal dates built from the same string.
	 */
	public Date getIssuePublishDate() {
		return DateUtils.parseIsoToDate(getAvalibleDate());
	}
	
	public Date getIssueAddedToLibraryDate() {
		return DateUtils.parseIsoToDate(getAvalibleDate());
	}

	@Override
	public String getAuthor() {
		return issueName;
	}

	/**
	 * The null check covers a magazineCode set to null by a setter or an explicit JSON null. The
	 * "" default alone gives 1 through isEmpty.
	 */
	@Override
	public int getKind() {
		// 0 when a magazine code is present, otherwise 1
		return magazineCode != null && magazineCode.isEmpty() == false ? 0 : 1;
	}

	public void setMagazineCode(String magazineCode) {
		this.magazineCode = magazineCode;
	}

	public String getCoverImageUrl() {
		return coverImageUrl;
	}

	public void setCoverImageUrl(String coverImageUrl) {
		this.coverImageUrl = coverImageUrl;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setPermissionLevel(int permissionLevel) {
		this._permisisonLevel = permissionLevel;
	}

	public int getPermissionLevel(){
		return _permisisonLevel;
	}

	/**
	 * String concatenation turns the int into decimal text. An issue with no audioId keeps the int
	 * default, so this returns "0", never null or "".
	 */
	public String getAudioId() {
		return audioId + "";
	}
	
	public void setAudioId(int audioId) {
		this.audioId = audioId;
	}
}
