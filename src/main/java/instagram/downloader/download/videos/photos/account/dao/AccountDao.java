/*
 * Declares storage operations for MediaRef records: fetching all of them, looking one up by code,
 * inserting one or many, updating and deleting.
 */
package instagram.downloader.download.videos.photos.account.dao;

import instagram.downloader.download.videos.photos.data.model.MediaRef;

import java.util.List;

public interface AccountDao {

    List<MediaRef> getAll();

    MediaRef findByCode(String code);

    void insertAll(List<MediaRef> mediaRefs);

    void insert(MediaRef... mediaRef);

    void delete(MediaRef mediaRef);

    List<MediaRef> listAll();

    public void update(MediaRef... mediaRef);
}
