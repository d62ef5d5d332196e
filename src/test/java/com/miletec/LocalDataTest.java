/*
 * Checks that a list of two videos, each with its own one-item label list, and a user survive a
 * round trip through DensityUtil's object-to-string conversion and the local preferences store.
 * Each value is written under its entity key, read back with an empty default, converted back and
 * cast to the type that was written.
 */
package com.miletec;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.miletec.Entitys.LabelEntity;
import com.miletec.Entitys.UserEntity;
import com.miletec.Entitys.VideoEntity;
import com.miletec.Utils.DensityUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The app keeps its lists and user as serialized objects in the PS_LOCAL_DATA preferences. */
@RunWith(RobolectricTestRunner.class)
public class LocalDataTest extends AppHost {

    @Test
    public void videosWithLabelsAndUserSurviveStorage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<VideoEntity> videos = new ArrayList<>();
        for (int id : new int[] {101, 102}) {
            LabelEntity label = new LabelEntity();
            // id % 10 gives label ids 1 and 2 for videos 101 and 102.
            label.setLabelId(id % 10);
            label.setLabelName("搞笑" + id);
            List<LabelEntity> labels = new ArrayList<>();
            labels.add(label);
            VideoEntity video = new VideoEntity();
            video.setVideoId(id);
            video.setVideoTitle("视频" + id);
            video.setVideoLabelList(labels);
            videos.add(video);
        }
        UserEntity user = new UserEntity();
        // The generated id is compared after reading, so any value CreateUUID returns will do.
        user.setUserId(DensityUtil.CreateUUID());
        user.setUserPhone("13800138000");

        DensityUtil.WriteLocalData(context, DensityUtil.PS_LOCAL_DATA, VideoEntity.PS_VIDEOS,
                DensityUtil.SceneObjectToString(videos));
        DensityUtil.WriteLocalData(context, DensityUtil.PS_LOCAL_DATA, UserEntity.PS_USERS,
                DensityUtil.SceneObjectToString(user));

        // The cast is unchecked because StringToSceneObject returns a general object type.
        @SuppressWarnings("unchecked")
        List<VideoEntity> read = (List<VideoEntity>) DensityUtil.StringToSceneObject(DensityUtil.ReadLocalData(
                context, DensityUtil.PS_LOCAL_DATA, VideoEntity.PS_VIDEOS, ""));
        UserEntity readUser = (UserEntity) DensityUtil.StringToSceneObject(DensityUtil.ReadLocalData(
                context, DensityUtil.PS_LOCAL_DATA, UserEntity.PS_USERS, ""));
        assertEquals(2, read.size());
        // Order is kept: the second video written is the second one read, nested labels included.
        assertEquals(102, read.get(1).getVideoId());
        assertEquals("搞笑102", read.get(1).getVideoLabelList().get(0).getLabelName());
        assertEquals(user.getUserId(), readUser.getUserId());
        assertEquals("13800138000", readUser.getUserPhone());
        // Sex was never set, so this checks that the -1 a new UserEntity holds survives storage.
        assertEquals(-1, readUser.getUserSex());
    }
}
