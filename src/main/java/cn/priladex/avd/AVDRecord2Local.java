package cn.priladex.avd;

import android.media.MediaRecorder;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.Surface;

import java.io.IOException;

public class AVDRecord2Local {

    private MediaRecorder mMediaRecorder;

    private AVDRecord2Local(){

    }

    public static AVDRecord2Local getInstance(){
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder{
        private static final AVDRecord2Local INSTANCE = new AVDRecord2Local();
    }

    /**
     * setInputSurface needs API 23. The surface must be a persistent input surface from
     * MediaCodec. A recorder that cannot be prepared is reset, so the next call configures it
     * afresh.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    public void startRecorder(Surface surface, int frameWidth, int frameHeight, int frameRate, String filePath){
        try {
            if(mMediaRecorder == null){
                mMediaRecorder = new MediaRecorder();
            }
            mMediaRecorder.setInputSurface(surface);
            // MediaRecorder requires this order: sources, then output format, then file, size and
            // encoders, then prepare before start.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setOutputFile(filePath);
            mMediaRecorder.setVideoSize(frameWidth,frameHeight);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // The bit rate is 4 bits per pixel per second. For example, 1280×720 gives 3,686,400
            // bps.
            mMediaRecorder.setVideoEncodingBitRate(frameWidth * frameHeight * 4);
            mMediaRecorder.setVideoFrameRate(frameRate);
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (IOException e) {
            e.printStackTrace();
            mMediaRecorder.reset();
        }
    }

    /**
     * stop() keeps the recorder object, so the next startRecorder reconfigures the same instance.
     */
    public void stopRecord(){
        if(mMediaRecorder != null){
            mMediaRecorder.stop();
        }
    }

    public void release(){
        if(mMediaRecorder != null){
            try {
                mMediaRecorder.stop();
            } catch (IllegalStateException e) {
                // stopRecord stopped it already, or it never started: nothing to stop
            }
            mMediaRecorder.release();
            // a released recorder cannot be reused; startRecorder creates a new one
            mMediaRecorder = null;
        }
    }
}
