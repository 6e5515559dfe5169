/*
 * Declares the storage contract for the diary: assistant lookup and purchase state, dated posts
 * with their media files, and the frame, sticker and dress catalogues. The three post writes
 * (save, delete and media-file creation) report storage failure through RepositoryException, while
 * reads and purchase changes declare no checked exception.
 */
package net.syrevia.secretdiarylib;

import android.net.Uri;

import java.util.Date;
import java.util.List;
import java.util.Map;

import net.syrevia.secretdiarylib.model.AssistantBean;
import net.syrevia.secretdiarylib.model.DressBean;
import net.syrevia.secretdiarylib.model.FrameBean;
import net.syrevia.secretdiarylib.model.PostBean;
import net.syrevia.secretdiarylib.model.StickerBean;

public interface IRepository {

    public List<String> getInAppProducts();

    public AssistantBean getDefaultAssistant();

    public AssistantBean getAssistant(String assistantId);

    public List<AssistantBean> getAssistants();

    public List<AssistantBean> getPurchasableAssistants();

    public List<AssistantBean> getPurchasedAssistants();

    public void purchaseAssistant(String assistantId);

    public void purchaseAllAssistants();

    public PostBean getPost(String id);

    /**
     * Looks a post up by its calendar day rather than by its id.
     */
    public PostBean getPost(Date date);

    public Map<String, PostBean> getPosts();

    public void savePost(PostBean post) throws RepositoryException;

    public void deletePost(PostBean post) throws RepositoryException;

    public Uri createPostFile(PostBean post, String mediaType, String extension) throws RepositoryException;

    public List<FrameBean> getFrames();

    public List<StickerBean> getStickers();

    public List<DressBean> getDresses();
}
