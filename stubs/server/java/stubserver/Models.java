// Stand-in for the app's backend (not the real service): the stored records, with the app model's field names.
package stubserver;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.List;

/**
 * Records kept in memory. The field names are the JSON keys of the replies, so they follow
 * com.garmeren.android.model.{Event,Chat,Comment} and network.md section 4.1 (Like) exactly.
 * Numeric fields start at zero so a reply never carries null for them. A field marked
 * {@link Internal} is read from the seed but never sent.
 */
final class Models {
    private Models() {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface Internal {
    }

    static class Account {
        Long ID = 0L;
        String UserID;
        String FirstName = "";
        String LastName = "";
        Long CreateTime = 0L;
        @Internal String Password;
        @Internal Long ProfileID = 0L;
        @Internal String PushToken;
    }

    static class Event {
        String ActionUrl, Address, CoverUrl, Description, DeviceName, ExpireDate, FirstName, HostPhotoUrl,
                Info, LastName, TransferInfo, Phone, PhoneStr;
        Integer CashPoints = 0, Points = 0, InviteFlag = 0, PostPhotoFlag = 0, Rank = 0, StartUp = 0,
                TotalChat = 0, TotalFollower = 0, TotalFollowing = 0, TotalLike = 0, TotalPhoto = 0, Type = 0,
                VoteNumber = 0, WeekendFlag = 0, m_CashPointsAMA = 0, m_ConfirmFlag = 0, m_Coins = 0,
                m_PointsAMA = 0, m_Sex = 0, m_TotalAMA = 0;
        Long CreateTime = 0L, AccountID = 0L, FromID = 0L, ID = 0L, ModifyTime = 0L, OriginalID = 0L;
        Double Lat = 0.0, Log = 0.0, Radius = 0.0;
        /** The event whose ":" list shows this one. */
        @Internal Long Parent = 0L;
        /** Member profile event ids (teams). */
        @Internal List<Long> Members = new ArrayList<>();
    }

    static class Chat {
        Long ID = 0L, ReferenceID = 0L, FollowingID = 0L, AccountID = 0L, OriginalID = 0L, FromID = 0L,
                Points = 0L, TakenTime = 0L, ModifyTime = 0L, CreateTime = 0L, deleteTime = 0L, editTime = 0L;
        String Title, m_FirstName, m_LastName, m_FirstName2, m_LastName2, Address, Message, ExtraInfo, FileUrl,
                PageUrl, AudioUrl;
        Integer PhotoID = 0, SubType = 0, LiveCount = 0, TimeCount = 0, ShareCount = 0, ViewerCount = 0,
                m_PinTotal = 0, CashPoints = 0, Type = 0, DeviceFrom = 0, CommentCount = 0, VoteNumber = 0,
                m_Like = 0, m_ItemType = 0;
        Double Lat = 0.0, Log = 0.0, Radius = 0.0;
        /** The room (Like) the chat was posted in, 0 for a channel chat. */
        @Internal Long Room = 0L;
        /** The account a request or like is addressed to ("to"), 0 if none. */
        @Internal Long To = 0L;
    }

    static class Comment {
        Long ID = 0L, FollowingID = 0L, AccountID = 0L, ReferenceID = 0L, TargetID = 0L, CreateTime = 0L;
        String m_FirstName, m_LastName, Message, AudioUrl, PageUrl;
        Integer PhotoID = 0, CommentType = 0, Type = 0, m_ItemType = 0;
        Double Lat = 0.0, Log = 0.0;
    }

    /** A room. */
    static class Like {
        Long ID = 0L, FollowingID = 0L, AccountID = 0L, OriginalID = 0L, FromID = 0L;
        Integer Type = 0, SubType = 0;
        String Title, AudioUrl;
        @Internal Long CreateTime = 0L;
        /** Member account ids. */
        @Internal List<Long> Members = new ArrayList<>();
    }

    static final class Upload {
        final byte[] data;
        final String contentType;

        Upload(byte[] data, String contentType) { this.data = data; this.contentType = contentType; }
    }
}
