/*
 * Declares storage operations for PostData records: lookup by code or by username, varargs insert,
 * and deletion by code.
 */
package instagram.downloader.download.videos.photos.account.dao;

import instagram.downloader.download.videos.photos.data.model.PostData;

import java.util.List;

public interface PostDao {

    List<PostData> findByUsername(String username);

    void insert(PostData... posts);

    PostData findByCode(String code);

    int deleteByCode(String code);

}
