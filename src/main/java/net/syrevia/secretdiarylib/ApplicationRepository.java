/*
 * Serves the diary's catalogue and content from app files: assistants, frames, dresses, stickers
 * and in-app product ids come from bundled assets and resources, while posts live as text files in
 * a posts folder under the app's private files directory. The constructor loads the default
 * assistant, then the full assistant list, then the product ids. Frames, stickers, dresses and
 * posts are built on first request and cached in fields. Assistant availability is the shared
 * state: the frames and dresses handed to callers are filtered by whether their linked assistant
 * is available, so a purchase changes those results on the next call.
 */
package net.syrevia.secretdiarylib;

import android.net.Uri;
import android.util.Log;

import com.pixind.medialib.util.FileUtils;
import com.pixind.medialib.util.IFileStorage;
import com.pixind.medialib.util.InternalFileStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.syrevia.secretdiarylib.model.AssistantBean;
import net.syrevia.secretdiarylib.model.DressBean;
import net.syrevia.secretdiarylib.model.FrameBean;
import net.syrevia.secretdiarylib.model.PostBean;
import net.syrevia.secretdiarylib.model.SecretDiaryData;
import net.syrevia.secretdiarylib.model.StickerBean;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

public class ApplicationRepository implements IRepository {

    public static final String APPLICATION_PREFERENCES = "SECRET_DIARY_PREFS";
    public static final String APPLICATION_PREFERENCES_KEY = "CONFIGURATION";
    public static final int CLOUD_KEY = 1;

    private static final String LOG_TAG = ApplicationRepository.class.getName();

    private SecretDiaryApplication application;

    private List<AssistantBean> assistants;
    /**
     * Maps id to the same bean objects held in assistants, so availability set through either is
     * seen by the other and by the frame and dress filters.
     */
    private Map<String, AssistantBean> assistantsHash;
    private AssistantBean defaultAssistant;

    private List<FrameBean> frames;
    private List<StickerBean> stickers;
    private List<DressBean> dresses;
    private List<String> inAppProducts;
    /**
     * Null until getPosts first runs; keyed by post id, which is also the file name under the
     * posts folder.
     */
    private Map<String, PostBean> posts;

    private static final String DATA_FOLDER = "data";
    private static final String POSTS_FOLDER = "posts";

    /**
     * Root for the posts folder, taken from the application's private files directory.
     */
    private File dataFolder;

    private IFileStorage fileStorage;

    public ApplicationRepository(final SecretDiaryApplication application) {
        this.application = application;
        this.fileStorage = new InternalFileStorage(this.application);
        this.dataFolder = this.application.getFilesDir();

        // Order matters: initAssistants reads defaultAssistant, so it must already be loaded.
        this.initDefaultAssistant();
        this.initAssistants();
        this.initInAppProducts();
    }

    @Override
    public List<String> getInAppProducts() {
        return this.inAppProducts;
    }

    @Override
    public AssistantBean getDefaultAssistant() {
        return this.defaultAssistant;
    }

    @Override
    public AssistantBean getAssistant(String assistantId) {
        // Returns null for any id that was read from neither assets file.
        return this.assistantsHash.get(assistantId);
    }

    @Override
    public List<AssistantBean> getAssistants() {
        return this.assistants;
    }

    @Override
    public List<AssistantBean> getPurchasableAssistants() {
        List<AssistantBean> result = new ArrayList<AssistantBean>();
        for (int i = 0; i < this.assistants.size(); i++) {
            // Purchasable means not yet available; the default assistant is created available, so
            // it never appears here.
            if (!this.assistants.get(i).isAvailable()) {
                result.add(this.assistants.get(i));
            }
        }
        return result;
    }

    @Override
    public List<AssistantBean> getPurchasedAssistants() {
        List<AssistantBean> result = new ArrayList<AssistantBean>();
        for (int i = 0; i < this.assistants.size(); i++) {
            // Excludes the default assistant by id; if no default was loaded, every available
            // assistant is returned.
            if (this.assistants.get(i).isAvailable() && (this.getDefaultAssistant() == null || !this.assistants.get(i).getId().equals(this.getDefaultAssistant().getId()))) {
                result.add(this.assistants.get(i));
            }
        }
        return result;

    }

    @Override
    public void purchaseAssistant(String assistantId) {
        AssistantBean assistant = this.getAssistant(assistantId);
        // Only flips the flag on the in-memory bean; unknown ids are ignored and nothing is
        // written here.
        if (assistant != null)
            assistant.setAvailable(true);
    }

    @Override
    public void purchaseAllAssistants() {
        for (int i = 0; i < this.assistants.size(); i++) {
            if (!this.assistants.get(i).isAvailable()) {
                this.assistants.get(i).setAvailable(true);
            }
        }
    }

    @Override
    public PostBean getPost(String id) {
        return this.getPosts().get(id);
    }

    @Override
    public PostBean getPost(Date date) {
        // Post ids are the date written as eight digits, year then month then day, in the default
        // locale, matching the file names that getPosts uses as keys.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String id = dateFormat.format(date);
        return this.getPost(id);
    }

    @Override
    public Map<String, PostBean> getPosts() {
        // Loaded once; after that the map changes only through savePost and deletePost.
        if (this.posts == null) {
            this.posts = new HashMap<String, PostBean>();
            File postFolder = new File(this.dataFolder, POSTS_FOLDER);
            if (postFolder.exists() && postFolder.isDirectory()) {
                for (int i = 0; i < postFolder.listFiles().length; i++) {
                    try {
                        // Each file becomes a post whose id is the file name and whose content is
                        // the file text; a file that fails to read or build is logged and left
                        // out.
                        this.posts.put(postFolder.listFiles()[i].getName(), new PostBean(postFolder.listFiles()[i].getName(), FileUtils.readTextFile(postFolder.listFiles()[i])));
                    } catch (Exception e) {
                        Log.e("Error building Post", e.getMessage());
                    }
                }
            }
        }
        return this.posts;
    }

    @Override
    public void savePost(PostBean post) throws RepositoryException {
        File postFolder = new File(this.dataFolder, POSTS_FOLDER);
        if (!postFolder.exists()) {
            postFolder.mkdirs();
        }
        File postFile = new File(postFolder, post.getId());
        try {
            // The toString form written here is the text that getPosts later passes to the
            // PostBean constructor when reloading.
            FileUtils.saveTextFile(postFile, post.toString());
            // A post already cached under this id is kept rather than replaced by the passed
            // object.
            if (!this.getPosts().containsKey(post.getId())) {
                this.getPosts().put(post.getId(), post);
            }
        } catch (IOException ex) {
            throw new RepositoryException(ex);
        }
    }

    @Override
    public void deletePost(PostBean post) throws RepositoryException {
        String id = post.getId();
        File postFolder = new File(this.dataFolder, POSTS_FOLDER);
        // Each item is cleared before the post file is deleted, then the cache entry is dropped; a
        // missing file is skipped without error.
        for (int i = 0; i < post.getItems().size(); i++) {
            post.getItems().get(i).clear();
        }
        File postFile = new File(postFolder, id);
        if (postFile.exists()) {
            postFile.delete();
        }
        this.getPosts().remove(id);
    }

    @Override
    public Uri createPostFile(PostBean post, String mediaType, String extension) throws RepositoryException {
        // The new file is named by the current time down to the second and placed under data/<post
        // id> in the file storage, with the given media type and extension.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String fileName = dateFormat.format(new Date());
        try {
            // An IOException from storage is wrapped, so callers handle only RepositoryException.
            return Uri.fromFile(this.fileStorage.createFile(mediaType,
                    String.format("%s/%s", DATA_FOLDER, post.getId()), fileName, extension));
        } catch (IOException ex) {
            throw new RepositoryException(ex);
        }
    }

    @Override
    public List<FrameBean> getFrames() {
        if (this.frames == null) {
            //Generate assistants to frames hashmap
            Map<String, String> assistantFrames = new HashMap<>();
            // Each entry is read as frame number, comma, assistant id, and both fields are
            // required; for example an entry "2,x" ties frame 2 to assistant x.
            String[] frameNames = this.application.getResources().getStringArray(R.array.assistant_frames);
            for (int i = 0; i < frameNames.length; i++) {
                String[] frameData = frameNames[i].split(",");
                assistantFrames.put(frameData[0], frameData[1]);
            }

            this.frames = new ArrayList<>();
            int framesCount = this.application.getResources().getInteger(R.integer.frame_count);
            // Position 0 is a no-frame choice: thumbnail frame_thumb_0, no large image and no
            // assistant, so the filter below always keeps it.
            FrameBean emptyFrameBean = new FrameBean(this.application.getResources().getIdentifier(String.format("frame_thumb_%d", 0), "drawable", this.application.getPackageName()), 0, null);
            emptyFrameBean.setEmptyFrame(true);
            this.frames.add(emptyFrameBean);
            // Frames 1 to frame_count use drawables frame_thumb_N and frame_big_N, and
            // getIdentifier yields 0 when a name is missing. Frames not listed in the array get a
            // null assistant.
            for (int i = 1; i <= framesCount; i++) {
                String assistant = assistantFrames.get(Integer.toString(i));
                this.frames.add(new FrameBean(this.application.getResources().getIdentifier(String.format("frame_thumb_%d", i), "drawable", this.application.getPackageName()), this.application.getResources().getIdentifier(String.format("frame_big_%d", i), "drawable", this.application.getPackageName()), assistant));
            }
        }
        // Filtering a copy keeps the cached list complete, so a hidden frame shows up again once
        // its assistant becomes available.
        List<FrameBean> filtered = new ArrayList<FrameBean>(this.frames);
        CollectionUtils.filter(filtered, new Predicate<FrameBean>() {
            @Override
            public boolean evaluate(FrameBean frameBean) {
                // Kept if unlinked, or if the linked assistant is known and available; with "2,x",
                // frame 2 stays hidden until x is purchased.
                return frameBean.getAssistantId() == null || (assistantsHash.get(frameBean.getAssistantId()) != null && assistantsHash.get(frameBean.getAssistantId()).isAvailable());
            }
        });
        return filtered;
    }

    @Override
    public List<StickerBean> getStickers() {
        if (this.stickers == null) {
            this.stickers = new ArrayList<>();
            int stickersCount = this.application.getResources().getInteger(R.integer.stickers_count);
            for (int i = 1; i <= stickersCount; i++) {
                // Sticker N pairs drawable sticker_N with sticker_thumbnail_N; the cached list
                // itself is returned, so callers share it.
                this.stickers.add(new StickerBean(this.application.getResources().getIdentifier(String.format("sticker_%s", i), "drawable", this.application.getPackageName()), this.application.getResources().getIdentifier(String.format("sticker_%s_%s", "thumbnail", i), "drawable", this.application.getPackageName())));
            }
        }
        return this.stickers;
    }

    @Override
    public List<DressBean> getDresses() {
        if (this.dresses == null) {
            //Generate assistants to dresses hashmap
            Map<String, String> assistantDresses = new HashMap<>();
            String[] dressesData = this.application.getResources().getStringArray(R.array.assistant_dresses);
            for (int i = 0; i < dressesData.length; i++) {
                // Same number,assistant format as the frame array, keyed by dress number.
                String[] data = dressesData[i].split(",");
                assistantDresses.put(data[0], data[1]);
            }
            this.dresses = new ArrayList<>();
            int dressesCount = this.application.getResources().getInteger(R.integer.dress_count);
            for (int i = 1; i <= dressesCount; i++) {
                String assistantId = assistantDresses.get(Integer.toString(i));
                this.dresses.add(new DressBean(this.application.getResources().getIdentifier(String.format("dress_%d", i), "drawable", this.application.getPackageName()), this.application.getResources().getIdentifier(String.format("dress_thumb_%d", i), "drawable", this.application.getPackageName()), assistantId));
            }
        }


        List<DressBean> filteredDresses = new ArrayList<DressBean>(this.dresses);
        CollectionUtils.filter(filteredDresses, new Predicate<DressBean>() {
            @Override
            public boolean evaluate(DressBean dressBean) {
                // Unlike frames, a dress with no linked assistant is dropped, since a null id
                // finds no entry in the map.
                return assistantsHash.get(dressBean.getAssistantId()) != null && assistantsHash.get(dressBean.getAssistantId()).isAvailable();
            }
        });
        return filteredDresses;
    }

    /**
     * Reads only the first line of default_assistant.txt as id,title. An empty file leaves
     * defaultAssistant null, and read errors are logged, not thrown.
     */
    private void initDefaultAssistant() {
        BufferedReader defaultComponentReader = null;
        try {
            defaultComponentReader =
                    new BufferedReader(
                            new InputStreamReader(application.getAssets().open("default_assistant.txt")));

            String componentData = defaultComponentReader.readLine();
            if (componentData != null) {
                String[] componentInfo = componentData.split(",");
                String id = componentInfo[0];
                String title = componentInfo[1];
                this.defaultAssistant = new AssistantBean(id, title, true);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error reading assistants file");
        } finally {
            if (defaultComponentReader != null) {
                try {
                    defaultComponentReader.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Error closing assistants file");
                }
            }
        }
    }

    /**
     * Builds the list and the map with the default assistant first, then adds one assistant per
     * line of purchasable_assistants.txt, read as id,title.
     */
    private void initAssistants() {
        this.assistants = new ArrayList<AssistantBean>();
        this.assistantsHash = new HashMap<String, AssistantBean>();

        AssistantBean defaultAssitant = this.getDefaultAssistant();
        if (defaultAssitant != null) {
            this.assistants.add(defaultAssitant);
            this.assistantsHash.put(defaultAssitant.getId(), this.getDefaultAssistant());
        }

        BufferedReader componentsReader = null;
        String line;
        try {
            componentsReader =
                    new BufferedReader(
                            new InputStreamReader(application.getAssets().open("purchasable_assistants.txt")));

            while ((line = componentsReader.readLine()) != null) {
                String[] assistantData = line.split(",");
                String id = assistantData[0];
                String title = assistantData[1];
                AssistantBean assistantBean;
                // Availability comes from whether the application's saved data already holds this
                // id.
                assistantBean = new AssistantBean(id, title, ((SecretDiaryData) this.application.getData()).containsAssistant(id));
                this.assistants.add(assistantBean);
                this.assistantsHash.put(assistantBean.getId(), assistantBean);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error reading assistants file");
        } finally {
            if (componentsReader != null) {
                try {
                    componentsReader.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Error closing assistants file");
                }
            }
        }
    }

    /**
     * Each line of in_app_items.txt is kept as one product id, in file order; on a read error the
     * lines read so far remain.
     */
    private void initInAppProducts() {
        this.inAppProducts = new ArrayList<String>();
        String line;
        BufferedReader componentsReader = null;
        try {
            componentsReader =
                    new BufferedReader(
                            new InputStreamReader(application.getAssets().open("in_app_items.txt")));

            while ((line = componentsReader.readLine()) != null) {
                this.inAppProducts.add(line);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error reading in_app_items file");
        } finally {
            if (componentsReader != null) {
                try {
                    componentsReader.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Error closing in_app_items file");
                }
            }
        }
    }
}
