package melnevex.lib.v3.skilllane.player;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

/**
 * Renderers for a streamed course video (an HLS playlist or a plain media file): one sample source
 * of the address, read with the given user agent, feeding a video and an audio renderer.
 */
public class StreamRendererBuilder implements SkillLanePlayer.RendererBuilder {

    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;

    private final Context context;
    private final String userAgent;
    private final String url;

    public StreamRendererBuilder(Context context, String userAgent, String url) {
        this.context = context;
        this.userAgent = userAgent;
        this.url = url;
    }

    @Override
    public void buildRenderers(SkillLanePlayer player) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(Uri.parse(url), dataSource,
                new DefaultAllocator(BUFFER_SEGMENT_SIZE), BUFFER_SEGMENT_SIZE * BUFFER_SEGMENT_COUNT);
        TrackRenderer[] renderers = new TrackRenderer[SkillLanePlayer.RENDERER_COUNT];
        renderers[SkillLanePlayer.TYPE_VIDEO] = new MediaCodecVideoTrackRenderer(context, sampleSource,
                MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000, player.getMainHandler(), player, 50);
        renderers[SkillLanePlayer.TYPE_AUDIO] = new MediaCodecAudioTrackRenderer(sampleSource);
        player.onRenderers(renderers, url);
    }

    @Override
    public void cancel() {
        // The renderers are built at once, so there is nothing in flight to cancel.
    }
}
