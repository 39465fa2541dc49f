/*
 * Downloads one site section for offline use and reports progress to registered listeners. run()
 * signals the start, then downloadSection either fetches a page's HTML with the images and
 * stylesheets it references, or fetches the section's primary and secondary resources directly.
 * Every local path is resolved under siteConfig.localDir and skipped if its canonical form leaves
 * that folder. Stylesheets are scanned with regular expressions so their imports and font-face
 * urls are fetched too. Progress state (baseProgress, stepScale, lastProgress) is shared between
 * the page loop and per-file download callbacks, and the listener list is guarded by locking on
 * itself.
 */
package com.ixvavel.gapp.offline;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ixvavel.gapp.ApiClient;
import com.ixvavel.gapp.ResponseHolder;
import com.ixvavel.gapp.database.FileManager;
import com.ixvavel.gapp.exceptions.AccessDeniedException;
import com.ixvavel.gapp.exceptions.ConnectionException;
import com.ixvavel.gapp.model.Lane;
import com.ixvavel.gapp.model.Section;
import com.ixvavel.gapp.m.FileUtils2;
import com.ixvavel.gapp.m.Logger;
import com.ixvavel.gapp.storage.XorCipher;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Progress fields are not reset at the start of run(), so a second run on the same instance starts
 * from the values the first one left.
 */
public class PageDownloader implements Runnable {

    /**
     * Progress values arrive clamped to at most 1; onFinished and onFailed are sent only from
     * run()'s exception handlers.
     */
    public interface DownloadListener {
        public void onProgress(float progress);
        public void onFinished();
        public void onFailed();
        public void onResourceCount(int count);
    }

    /**
     * In this class every onError body is empty, and the string passed to onContent is used as the
     * URL to fetch.
     */
    public interface ContentCallback {
        public void onContent(String content);
        public void onError(String message);
    }

    /**
     * Used only for private sections and resources; it receives a full URL built from
     * siteConfig.baseUrl plus a path.
     */
    public interface ContentLoader {
        public void load(String path, ContentCallback callback);
    }

    /**
     * Only deviceType values 0 and 1 select a branch in downloadResource, and only 0 creates SVG
     * placeholders in findResourceLocations.
     */
    public static final int TYPE_NONE = -1;
    public static final int TYPE_PHONE = 0;
    public static final int TYPE_TABLET = 1;
    public static final int TYPE_DESKTOP = 2;

    /**
     * TYPE_MOBILE shares the value 1 with TYPE_TABLET, and TYPE_DEFAULT shares 0 with TYPE_PHONE,
     * so each pair selects the same branches.
     */
    public static final int TYPE_MOBILE = 1;
    public static final int TYPE_DEFAULT = 0;

    private static final String TAG = Logger.makeLogTag(PageDownloader.class);

    private Context context;
    private Lane siteConfig;
    private Section section;
    private String sectionUrl;
    private List<DownloadListener> listeners;
    private OkHttpClient httpClient;
    private FileManager fileDownloader;
    private Integer maxConnections = 5;
    private int deviceType = PageDownloader.TYPE_TABLET;
    private ContentLoader loader;

    /**
     * Share of progress per page resource: 0.99 divided by the resource count. With 4 resources
     * each adds 0.2475, so the total can reach 0.1 + 0.99 = 1.09, which notifyProgress clamps to
     * 1.
     */
    private float stepScale = 1;
    /**
     * Progress earned by finished resources; set to 0.1 once the page text is fetched.
     */
    private float baseProgress = 0;
    /**
     * Latest value set by a file-download callback; notifyProgress drops anything below it, so
     * progress within a file never appears to go backward.
     */
    private float lastProgress = baseProgress;
    private int resourceCount = 1;

    /**
     * initialize() creates the HTTP client, the file manager and the listener list; sectionUrl
     * stays null until setSectionUrl is called.
     */
    public PageDownloader(Context context, Lane siteConfig, Section section, int deviceType, ContentLoader loader) {
        this.context = context;
        this.siteConfig = siteConfig;
        this.section = section;
        this.deviceType = deviceType;
        this.loader = loader;
        this.initialize();
    }

    /**
     * Must run before addListener or any download, since those dereference listeners, httpClient
     * and fileDownloader.
     */
    private void initialize() {
        httpClient = new OkHttpClient();
        fileDownloader = new FileManager(context);
        listeners = new ArrayList<DownloadListener>();
    }

    public void addListener(DownloadListener listener) {
        // Locks the same monitor the notify methods hold while iterating, so another thread adding
        // a listener during a notification waits instead of disturbing the loop.
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    public void removeListener(DownloadListener listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    public String getSectionUrl() {
        return sectionUrl;
    }

    public void setSectionUrl(String sectionUrl) {
        this.sectionUrl = sectionUrl;
    }

    public void setMaxConnections(Integer maxConnections) {
        this.maxConnections = maxConnections;
    }

    public Integer getMaxConnections() {
        return this.maxConnections;
    }

    /**
     * Reports one resource and progress 0, downloads the section, then reports progress 1 and a
     * count of 2. A ConnectionException ends with onFinished and an AccessDeniedException with
     * onFailed, and both skip the later progress calls. Unchecked exceptions, such as a
     * NumberFormatException from an img width, are not caught and end the thread.
     */
    @Override
    public void run() {

        try {
            this.notifyResourceCount(1);

            //start downloading and update progress
            this.notifyProgress(0);

            downloadSection(section);

            this.notifyProgress(1);

            this.notifyResourceCount(2);
        } catch (ConnectionException e) {
            this.notifyFinished();
        } catch (AccessDeniedException e) {
            this.notifyFailed();
        }
    }

    private void notifyFinished() {
        synchronized (this.listeners) {
            for (DownloadListener listener : this.listeners) {
                if (listener != null) {
                    listener.onFinished();
                }
            }
        }
    }

    private void notifyFailed() {
        synchronized (this.listeners) {
            for (DownloadListener listener : this.listeners) {
                if (listener != null) {
                    listener.onFailed();
                }
            }
        }
    }

    private void notifyResourceCount(int count) {
        synchronized (this.listeners) {
            for (DownloadListener listener : this.listeners) {
                if (listener != null) {
                    listener.onResourceCount(count);
                }
            }
        }
    }

    private void notifyProgress(float progress) {
        synchronized (this.listeners) {
            // Clamped because baseProgress starts at 0.1 and the steps add up to 0.99.
            if (progress > 1) progress = 1;
            // Written as a negated less-than so a value equal to lastProgress is still delivered;
            // the initial 0 passes because lastProgress starts at 0.
            if (!(progress < lastProgress)) {
                for (DownloadListener listener : this.listeners) {
                    if (listener != null) {
                        listener.onProgress(progress);
                    }
                }
            }
        }
    }

    /**
     * Sections whose hasResources() is false are fetched as an HTML page; the rest get only their
     * primary and secondary files.
     */
    private void downloadSection(Section currentSection) throws ConnectionException, AccessDeniedException {
        Logger.log(TAG, "Downloading section: " + currentSection.fileName);
        if (!currentSection.hasResources())
            downloadStandardSection(currentSection);
        else
            downloadSectionResources(currentSection);
    }

    private void downloadStandardSection(Section currentSection) throws ConnectionException, AccessDeniedException
    {
        // An existing output file means the section is already stored, so nothing is fetched and
        // no progress beyond run()'s own calls is sent.
        final String outputPath = siteConfig.localDir + "/" + currentSection.fileName;
        if (!FileUtils2.pathExists(outputPath))
        {
            Logger.log(TAG, "Downloading standard section: " + currentSection.fileName);
            Logger.log(TAG, "Finding section download url");
            String url = siteConfig.baseUrl + currentSection.fileName;

            // This check is case-sensitive, while downloadSectionResources ignores case, so an
            // access of "Private" takes the direct-download branch here.
            if (currentSection.access.equals("private"))
            {
                // hasAccess rejects only level 0; without access the section is logged and left
                // undownloaded, and listeners get no signal.
                if (!hasAccess(siteConfig))
                {
                    Logger.log(TAG, "User have no permission to download");
                }
                else
                {
                    // A null content or an error leaves no file behind, so a later run tries
                    // again.
                    this.loader.load(url, new ContentCallback() {
                        @Override
                        public void onContent(String content) {
                            if (content != null)
                                downloadAndSaveContent(content, outputPath);
                        }

                        @Override
                        public void onError(String message) {

                        }
                    });
                }
            }
            else if (url != null)
            {
                // String concatenation never yields null, so every non-private section reaches
                // this call.
                downloadAndSaveContent(url, outputPath);
            }
        }
    }

    private void downloadSectionResources(Section currentSection) throws ConnectionException, AccessDeniedException
    {
        // Used only for the private primary resource; the secondary resource builds its URL
        // inline.
        String baseUrl = (siteConfig.baseUrl + currentSection.primaryResource);

        // Public resources go through downloadResource, which applies the device-type and
        // folder-prefix rules and blocks until each file finishes.
        if(currentSection.access.equalsIgnoreCase("public"))
        {
            //download resources synchronously
            if(currentSection.primaryResource != null && currentSection.primaryResource.trim().length() > 0)
                downloadResource(currentSection.primaryResource);

            if(currentSection.secondaryResource != null && currentSection.secondaryResource.trim().length() > 0)
                downloadResource(currentSection.secondaryResource);
        }
        else if (currentSection.access.equalsIgnoreCase("private") && siteConfig.getAccessLevel() > 0)
        {
            //download resources asynchronously
            if(currentSection.primaryResource != null && currentSection.primaryResource.trim().length() > 0)
                downloadFileAsync(currentSection.primaryResource, baseUrl);

            // Private resources require an access level above 0 and skip downloadResource's type
            // rules, getting their URL from the loader instead. An access value other than public
            // or private downloads nothing.
            if(currentSection.secondaryResource != null && currentSection.secondaryResource.trim().length() > 0)
                downloadFileAsync(currentSection.secondaryResource, siteConfig.baseUrl + currentSection.secondaryResource);
        }
    }

    /**
     * Returns before the file exists; completion depends on the loader calling back, and neither
     * success nor failure reaches the listeners.
     */
    private void downloadFileAsync(String path, String baseUrl)
    {
        final String outputPath = siteConfig.localDir + "/" + path;
        // Same containment check as downloadResource, so a path such as ../x is rejected before
        // any request.
        if (!isInsideLocalDir(outputPath)) {
            Logger.log(TAG, "Skipping resource outside local folder: " + path);
            return;
        }
        if (!FileUtils2.fileExists(outputPath)) {
            // The loader's content is passed on as the URL to fetch. The file is stored
            // XOR-encoded with siteConfig.cipherKey.
            this.loader.load(baseUrl, new ContentCallback() {
                @Override
                public void onContent(String content) {
                    fetchToFile(content, outputPath);
                }

                @Override
                public void onError(String message) {

                }
            });
        }
    }

    /**
     * A malformed URL is only printed. The null progress listener means this file never moves the
     * progress bar.
     */
    private void fetchToFile(String url, String outputPath)
    {
        try {
            fileDownloader.xorDownloadWithProgress(siteConfig.cipherKey, outputPath, new URL(url), null);
        } catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Resources are fetched before the page is saved, and placeholder names are written into the
     * text last, so the stored page refers to files that already exist locally.
     */
    private void downloadAndSaveContent(String url, String outputPath) {

        Logger.log(TAG, "Download and save all needed content to local: " + url);

        //get content text
        try {
            String content = fetchText(url);
            // A non-successful response returns without saving, leaving progress where it was.
            if (content == null) return;

            baseProgress = 0.1f;
            notifyProgress(baseProgress);

            ArrayList<String> resources = downloadResources(content);

            Logger.log(TAG, "Required resources downloaded, saving content");

            //save content to device
            String key = XorCipher.deviceKey(siteConfig.cipherKey);
            // The key comes from cipherKey through XorCipher.deviceKey. Placeholders are
            // substituted before saveSecure, so the stored text already names the .___.svg files.
            content = replaceSvgPlaceholders(content, resources);
            fileDownloader.saveSecure(content, outputPath, key);
        } catch (IOException e) {
            // An IOException from fetchText is printed and swallowed, so run() still goes on to
            // report progress 1.
            e.printStackTrace();
        }
    }

    /**
     * Returns null unless response.isSuccessful() holds. An IOException from the request propagates to the
     * caller.
     */
    private String fetchText(String url) throws IOException {
        String content = null;
        Request request = new Request.Builder().url(url).build();
        Response response = httpClient.newCall(request).execute();
        if (response.isSuccessful()) {
            content = response.body().string();
        } else {
            // Closing the body on failure releases the connection; on success string() reads and
            // closes it.
            response.body().close();
        }

        return content;
    }

    /**
     * For each resource ending in .___.svg, replaces every occurrence of its unsuffixed path in
     * the page. For example, Images/a.png becomes Images/a.png.___.svg. Resources without the
     * suffix change nothing.
     */
    private String replaceSvgPlaceholders(String content, ArrayList<String> resources) {
        for (String resource : resources) {
            String originalSrc = resource.replace(".___.svg", "");
            if (resource.contains(".___.svg")) {
                content = content.replace(originalSrc, resource);
            }
        }
        return content;
    }

    /**
     * The step size is fixed from the count before any download, and progress advances only for
     * resources that succeed. With 2 resources and one failure, progress stops at 0.1 + 0.495 =
     * 0.595 until run() reports 1.
     */
    private ArrayList<String> downloadResources(String text)
    {
        Logger.log(TAG, "Downloading all resource required by content");

        ArrayList<String> locations = findResourceLocations(text);

        resourceCount = locations.size();
        setProgressStep(locations.size());

        for (String path : locations) {

            if (downloadResource(path)) {
                baseProgress += stepScale;
                notifyProgress(baseProgress);
            }
        }
        return locations;
    }

    /**
     * Returns true when the file already exists, false when the path leaves localDir or a missing
     * file matches no rule, and otherwise the download's own result.
     */
    private boolean downloadResource(String path)
    {
        boolean result = true;
        Logger.log(TAG, "Downloading resource: " + path);
        String url;

        // start downloading if file not exists
        String outputPath = siteConfig.localDir + "/" + path;

        if (!isInsideLocalDir(outputPath))
        {
            Logger.log(TAG, "Skipping resource outside local folder: " + path);
            return false;
        }

        if (!FileUtils2.fileExists(outputPath))
        {
            url = siteConfig.baseUrl + path;
            // a missing file with an unsupported resource type counts as failed
            result = false;

            // For page images on default devices, the suffixed placeholder file was already
            // written by findResourceLocations, so the existence check above returns true and no
            // image request is made.
            if (deviceType == PageDownloader.TYPE_DEFAULT)
            {
                if (path.startsWith("Fonts"))
                {
                    result = downloadFile(url, outputPath);
                }
                else if (section.hasResources() && path.startsWith("Images"))
                {
                    result = downloadFile(url, outputPath);
                }
                else if (path.startsWith("Styles"))
                {
                    result = downloadStylesheet(url, outputPath);
                }
            }
            else if (deviceType == PageDownloader.TYPE_MOBILE)
            {
                // Mobile devices fetch fonts, images and styles with no section condition. Any
                // other deviceType leaves result false for a missing file.
                if (path.startsWith("Fonts"))
                {
                    result = downloadFile(url, outputPath);
                }
                else if (path.startsWith("Images"))
                {
                    result = downloadFile(url, outputPath);
                }
                else if (path.startsWith("Styles"))
                {
                    result = downloadStylesheet(url, outputPath);
                }
            }
        }
        return result;
    }

    /**
     * Each chunk's progress p from 0 to 1 is mapped into the current step. With baseProgress 0.1
     * and stepScale 0.2475, p = 0.5 reports 0.22375.
     */
    private boolean downloadFile(String downloadUrl, String outPath)
    {
        boolean result = true;
        if (!FileUtils2.fileExists(outPath))
        {
            result = FileManager.downloadFileWithProgress(outPath, downloadUrl, new FileManager.ProgressListener() {
                @Override
                public void onProgress(float progress) {
                    lastProgress = baseProgress + (progress * stepScale);
                    notifyProgress(lastProgress);
                }
            });
        }

        return result;
    }

    /**
     * Nested resources are fetched before the stylesheet is written, but their outcome is not
     * used: the result reflects only the HTTP status and the write.
     */
    private boolean downloadStylesheet(String url, String outPath) {
        boolean result = false;
        try {
            Request request = new Request.Builder().url(url).build();
            Response response = httpClient.newCall(request).execute();

            if (response.isSuccessful()) {
                String stylesheet = response.body().string();

                downloadStylesheetResources(stylesheet);
                result = FileManager.writeString(outPath, stylesheet);
            } else {
                response.body().close();
            }

        } catch (IOException e) {
            // Network errors are printed and yield false.
            e.printStackTrace();
        }
        return result;
    }

    private boolean downloadStylesheetResources(String stylesheet) {
        boolean result = true;
        // Every import must succeed for a true result. downloadResource sends Styles paths back
        // into downloadStylesheet, so nested imports are followed recursively.
        ArrayList<String> imports = findCssImports(stylesheet);
        for (String path : imports) {
            if (!downloadResource(path)) result = false;
        }

        // each font-face succeeds if at least one of its urls could be downloaded
        ArrayList<ArrayList<String>> urlGroups = findCssUrlGroups(stylesheet);
        for (ArrayList<String> urls : urlGroups) {
            boolean ok = false;
            for (String url : urls) {
                if (downloadResource(url)) ok = true;
            }
            if (!ok) result = false;
        }

        return result;
    }

    /**
     * Collects img src values starting with Images and stylesheet link hrefs starting with Styles,
     * keeping first-seen order and dropping duplicates; other paths are ignored.
     */
    private ArrayList<String> findResourceLocations(String content)
    {
        Logger.log(TAG, "retrieveResourceLocations luu");

        ArrayList<String> locations = new ArrayList<String>();
        String link = null;

        HtmlCleaner cleaner = new HtmlCleaner();
        TagNode doc = cleaner.clean(content);

        TagNode[] allImgs = doc.getElementsByName("img", true);


        for( int i = 0; i < allImgs.length; i++ ) {

            String path = allImgs[i].getAttributeByName( "src" );

            if (deviceType == PageDownloader.TYPE_DEFAULT)
            {
                // On default devices each non-empty src gets the .___.svg suffix and a placeholder
                // SVG sized from the img's attributes. A missing width or height falls back to 480
                // by 800, and a value such as 100% makes parseInt throw.
                if (path != null && !path.equals("")) {

                    path += ".___.svg";

                    String sWidth = allImgs[i].getAttributeByName( "width" );
                    String sHeight = allImgs[i].getAttributeByName( "height" );

                    int width = 480;
                    int height = 800;

                    if (sWidth != null && !sWidth.equals("")) width = Integer.parseInt(sWidth);
                    if (sHeight != null && !sHeight.equals("")) height = Integer.parseInt(sHeight);

                    final String outputPath = siteConfig.localDir + "/" + path;
                    if (isInsideLocalDir(outputPath)) {
                        createPlaceholderSvg(outputPath, width, height);
                    }
                }
            }

            // The suffixed path is what gets recorded, so replaceSvgPlaceholders can later rewrite
            // the page to point at it.
            if (path != null && path.startsWith("Images"))
            {
                if (!locations.contains(path)) locations.add(path);
            }

        }

        TagNode[] allLinks = doc.getElementsByAttValue("rel", "stylesheet", true, false);
        for( int i = 0; i < allLinks.length; i++ ) {
            link = allLinks[i].getAttributeByName( "href" );
            if (link != null && link.startsWith("Styles"))
            {
                if (!locations.contains(link)) locations.add(link);
            }
        }

        return locations;
    }

    /**
     * The greedy group runs to the last ); on the line, since dot does not cross newlines, and any
     * quotes are kept. url(b.css) becomes Styles/b.css, while url('b.css') ends in a quote and
     * gets no prefix.
     */
    private ArrayList<String> findCssImports(String contents) {
        ArrayList<String> results = new ArrayList<String>();

        Pattern pattern = Pattern.compile("@import\\s*url\\s*\\((.*)\\);");
        Matcher matcher = pattern.matcher(contents);
        while (matcher.find()) {
            String path = matcher.group(1).trim();
            if (path.endsWith(".css")) {
                path = "Styles/" + path;
            }
            results.add(path);
        }

        return results;
    }

    private ArrayList<String> findFontFaces(String stylesheet) {
        ArrayList<String> results = new ArrayList<String>();

        // Each match runs from @font-face to the first closing brace, so a block containing nested
        // braces is cut short.
        Pattern pattern = Pattern.compile("@font\\-face\\s*\\{[^\\}]*\\}");
        Matcher matcher = pattern.matcher(stylesheet);

        while (matcher.find()) {
            results.add(matcher.group());
        }

        return results;
    }

    /**
     * Skips values starting with 'data: and strips one leading ../, so url(../Fonts/a.woff) yields
     * Fonts/a.woff. Unquoted data: values and quoted paths are kept as written.
     */
    private ArrayList<String> findCssUrls(String fontFace) {

        ArrayList<String> result = new ArrayList<String>();

        Pattern pattern = Pattern.compile("url\\s*\\(([^\\)]*)\\)");
        Matcher matcher = pattern.matcher(fontFace);

        while (matcher.find()) {
            String path = matcher.group(1).trim();

            if (!path.startsWith("'data:")) {
                if (path.startsWith("../")) {
                    path = path.substring(3);
                }
                result.add(path);
            }
        }
        return result;
    }

    /**
     * Groups urls per font-face so downloadStylesheetResources can accept a face when any one of
     * its sources downloads. Faces with no usable url are left out.
     */
    private ArrayList<ArrayList<String>> findCssUrlGroups(String stylesheet) {

        ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>();

        ArrayList<String> fontFaces = findFontFaces(stylesheet);
        for (String fontFace : fontFaces) {
            ArrayList<String> urls = findCssUrls(fontFace);
            if (urls != null && urls.size() > 0) {
                result.add(urls);
            }
        }

        return result;
    }

    /**
     * Returns the JSON url field only when the status is 200 and the value starts with http.
     * optString gives an empty string for a missing field, which fails that test; a parse error is
     * printed and yields null.
     */
    private String fetchDownloadUrl(String path) throws ConnectionException, AccessDeniedException
    {
        String result = null;
        ResponseHolder response = ApiClient.getInstance().request(siteConfig, path);

        if (response.statusCode != 200) return result;

        try {
            JSONObject info = new JSONObject(response.getText());
            String url = info.optString("url");

            if (url != null && url.startsWith("http")) result = url;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same steps and result as fetchDownloadUrl.
     */
    private String fetchDownloadUrlOrNull(String path) throws ConnectionException, AccessDeniedException
    {
        String result = null;
        ResponseHolder response = ApiClient.getInstance().request(siteConfig, path);

        if (response.statusCode != 200) return result;

        try {
            JSONObject info = new JSONObject(response.getText());
            String url = info.optString("url");

            if (url != null && url.startsWith("http")) result = url;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Writes an SVG holding one half-transparent grey rectangle, with the same width and height on
     * both the svg and the rect, for example 300 by 200. An existing file is left as it is and
     * counts as success.
     */
    private boolean createPlaceholderSvg(String path, int width, int height) {
        if (!FileUtils2.fileExists(path)) {
            String contents = String.format("<svg width=\"%d\" height=\"%d\" xmlns=\"http://www.w3.org/2000/svg\"><g><rect width=\"%d\" height=\"%d\" fill=\"#e6e6e6\" fill-opacity=\"0.5\"/></g></svg>", width, height, width, height);
            return FileManager.writeString(path, contents);
        }
        return true;
    }

    private boolean isInsideLocalDir(String outputPath) {
        try {
            // Canonical paths resolve .. segments and symbolic links before the prefix test.
            String base = new File(siteConfig.localDir + "/").getCanonicalPath();
            String target = new File(outputPath).getCanonicalPath();
            // Appending the separator keeps a sibling folder such as site2 from matching a base of
            // site. An IOException while resolving counts as outside.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A page with no resources still gets a positive step of 0.99. With 3 resources each step is
     * 0.33.
     */
    private void setProgressStep(int count) {
        if (count == 0) {
            stepScale = 0.99f;
            return;
        }
        stepScale = 0.99f / count;
    }

    /**
     * Any nonzero level counts, including negative ones, while downloadSectionResources requires a
     * level above 0.
     */
    private boolean hasAccess(Lane site) {
        return site.getAccessLevel() != 0;
    }
}
