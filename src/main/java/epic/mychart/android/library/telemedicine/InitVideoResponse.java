/*
 * Holds the video key plus a VidyoInfo, which pairs the conference details with an optional portal
 * account, and crosses component boundaries as a Parcelable. writeToParcel writes six strings in a
 * fixed order, then a 0 or 1 marker for the account, then the account's two strings.
 * createFromParcel reads them in exactly that order. The nested objects are immutable, so the copy
 * made from a parcel carries the whole response.
 */
package epic.mychart.android.library.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The server's answer to starting a video visit: the visit's video key and how to reach its conference.
 */
public class InitVideoResponse implements Parcelable
{
    private final String videoKey;
    private final VidyoInfo vidyoInfo;

    public InitVideoResponse(String videoKey, Conference conference, VideoUser user)
    {
        this.videoKey = videoKey;
        // VidyoInfo's constructor is package-private, so code outside this package gets one only
        // from a response.
        this.vidyoInfo = new VidyoInfo(conference, user);
    }

    public String getVideoKey()
    {
        return videoKey;
    }

    public VidyoInfo getVidyoInfo()
    {
        return vidyoInfo;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        Conference conference = vidyoInfo.getConference();
        VideoUser user = vidyoInfo.getUser();
        // The order is 0 video key, 1 namespace, 2 conference id, 3 pin, 4 portal URL and 5
        // service URL, and createFromParcel uses these same indexes.
        dest.writeStringArray(new String[] { videoKey, conference.getNamespace(), conference.getConferenceId(), conference.getPin(),
                conference.getPortalUrl(), conference.getServiceUrl() });
        // The marker lets a null user survive the round trip: 0 means no strings follow, and 1
        // means the username and then the password follow.
        dest.writeInt(user == null ? 0 : 1);
        if (user != null)
        {
            dest.writeString(user.getUsername());
            dest.writeString(user.getPassword());
        }
    }

    public static final Creator<InitVideoResponse> CREATOR = new Creator<InitVideoResponse>()
    {
        @Override
        public InitVideoResponse createFromParcel(Parcel source)
        {
            String[] values = source.createStringArray();
            // Java evaluates arguments from left to right, so the first readString is the username
            // and the second the password, matching the order they were written in.
            VideoUser user = source.readInt() == 0 ? null : new VideoUser(source.readString(), source.readString());
            return new InitVideoResponse(values[0], new Conference(values[1], values[2], values[3], values[4], values[5]), user);
        }

        @Override
        public InitVideoResponse[] newArray(int size)
        {
            return new InitVideoResponse[size];
        }
    };

    public static class VidyoInfo
    {
        private final Conference conference;
        private final VideoUser user;

        VidyoInfo(Conference conference, VideoUser user)
        {
            this.conference = conference;
            this.user = user;
        }

        public Conference getConference()
        {
            return conference;
        }

        /**
         * Null when the server gave no portal account.
         */
        public VideoUser getUser()
        {
            return user;
        }
    }

    public static class Conference
    {
        /**
         * Any of these may be null, and writeStringArray carries null elements through the parcel.
         */
        private final String namespace;
        private final String conferenceId;
        private final String pin;
        private final String portalUrl;
        private final String serviceUrl;

        /**
         * @param namespace the portal's SOAP namespace
         * @param portalUrl where the engine logs in
         * @param serviceUrl where the join request is posted
         */
        public Conference(String namespace, String conferenceId, String pin, String portalUrl, String serviceUrl)
        {
            this.namespace = namespace;
            this.conferenceId = conferenceId;
            this.pin = pin;
            this.portalUrl = portalUrl;
            this.serviceUrl = serviceUrl;
        }

        public String getNamespace()
        {
            return namespace;
        }

        public String getConferenceId()
        {
            return conferenceId;
        }

        public String getPin()
        {
            return pin;
        }

        public String getPortalUrl()
        {
            return portalUrl;
        }

        public String getServiceUrl()
        {
            return serviceUrl;
        }
    }
}
