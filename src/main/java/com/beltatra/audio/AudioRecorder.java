/*
 * Captures 8 kHz mono 16-bit microphone audio on whichever thread runs it and feeds it to a
 * SpeexEncoder that writes outputPath. prepare must run first, since it builds the encoder, the
 * encoder's thread and the AudioRecord. run then reads frames of 160 samples, tracks peak levels
 * and queues whole frames to the encoder, starting the encoder thread on the first pass. Events
 * reach the listener through a Handler by code: 1 start, 2 level, 3 encode done, 4 stop the
 * recorder, 5 failure, 6 silence.
 */
package com.beltatra.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import com.beltatra.utils.DebugLog;

public final class AudioRecorder implements Runnable {
    public static interface RecordListener {
        public void onStart();
        public void onLevel(float peakLevel, long duration);
        public void onEncodeDone();
        public void onFailed();
        public void onSilent();
    }
    
    private Thread thread;
    private final Object lock = new Object();
    private volatile boolean running;
    private String outputPath=null;
    public RecordListener listener;
    /**
     * Handler(Callback) binds to the Looper of the constructing thread, so the recorder must be
     * built on a thread with a Looper; all listener calls and case 4 run there.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:        	
                	if(listener!=null)
                    listener.onStart();
                    break;
                case 2:     
                	if(listener!=null)
                    listener.onLevel(windowPeak, duration);
                    break;
                case 3:
                    // 编码完成了
                    handler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                        	if(listener!=null)
                            listener.onEncodeDone();
                        }
                    }, 100);
                    break;
                case 4:
                	// Stopping here runs on the handler thread after the recording loop has ended;
                	// the encoder is then told recording is over.
                	if(audioRecord!=null){
                	audioRecord.stop();
					audioRecord.release();
					audioRecord = null;
                	}
                	encoder.setRecording(false);
                    break;
                case 5:
                	 handler.postDelayed(new Runnable() {
                         @Override
                         public final void run() {
                        	 if(listener!=null)
                        	 listener.onFailed();
                         }
                     }, 100);
                    break;
                case 6: 
                	if(listener!=null)
                    listener.onSilent();
                    break;
            }
            return false;
        }
    });
    private static final int frequency = 8000;
    private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private SpeexEncoder encoder;
    private AudioRecord audioRecord;
    private int bufferSize = 0;
    
   
	/**
	 * peakLevel is the maximum over the whole take; windowPeak and duration are written by the
	 * recording thread and read by the handler.
	 */
	float peakLevel;
    float windowPeak;
    long duration;
    public AudioRecorder(String s){
    	outputPath=s;
    }

    private RecordListener getListener() {
        return listener;
    }

    private void setListener(RecordListener listener) {
        this.listener = listener;
    }

    public final void prepare() {
        encoder = new SpeexEncoder(outputPath);
        encoder.listener = new SpeexEncoder.EncodeCallback() {

            @Override
            public final void onComplete() {
                // Clearing running also ends the recording loop if it is still reading.
                AudioRecorder.this.running = false;
                final Message msg = new Message();
                msg.what = 0x03;
                handler.sendMessage(msg);
            }
        };
        thread = new Thread(encoder);
        thread.setPriority(Thread.NORM_PRIORITY);
        encoder.setRecording(true);
        // SDK 16 or lower gives 20, SDK 17 and 18 give 15, and later versions give 10. For
        // example, a minimum of 640 bytes on SDK 18 gives 9600.
        int multiplier = (Build.VERSION.SDK_INT <= 16) ? 20 : (Build.VERSION.SDK_INT < 19) ? 15 : 10;
        bufferSize = AudioRecord.getMinBufferSize(frequency, AudioFormat.CHANNEL_IN_MONO, audioEncoding) * multiplier;
        // A negative error result from getMinBufferSize stays negative after multiplying, so it is
        // also lifted to 640 here.
        if (bufferSize < 640) {
            // Enforce a minimum buffer size
            bufferSize = 640;
        }
        // an AudioRecord object, to read in the raw sound data
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency,
                    AudioFormat.CHANNEL_IN_MONO, audioEncoding, bufferSize);
        } catch (Exception e) {
            // The retry uses the unmultiplied minimum; if it also throws, audioRecord stays null
            // and run reports code 5.
            bufferSize = AudioRecord.getMinBufferSize(frequency, AudioFormat.CHANNEL_IN_MONO, audioEncoding);
            try {
                // Retry with the minimum buffer size
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency,
                        AudioFormat.CHANNEL_IN_MONO, audioEncoding, bufferSize);
            } catch (Exception ex) {
            	audioRecord = null;
            }
        }
        stopRequested = false;
    }

    private boolean stopRequested = false;

    // Stops and releases the recorder and the encoder
    private void release() {
        if (audioRecord != null) {
        	audioRecord.stop();
        	audioRecord.release();
        	audioRecord = null;
        }
        encoder.setRecording(false);
    }

    @Override
    public final void run() {
        // Code 1 is sent before any check, so onStart fires even when a failure follows at once.
        final Message msg = new Message();
        msg.what = 0x01;
        handler.sendMessage(msg);
        if (audioRecord == null) {
            running = false;
            final Message msg1 = new Message();
            msg1.what = 0x05;
            handler.sendMessage(msg1);
            return;
        }
        // 把当前线程设置为音频优先级
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        try {
            audioRecord.startRecording();
        } catch (final Exception ex) {
            // Failed to start recording
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
            audioRecord.release();
            audioRecord = null;
            running = false;
            final Message msg1 = new Message();
            msg1.what = 0x05;
            handler.sendMessage(msg1);
            return;
        }
        // startRecording can return without throwing yet leave the recorder idle; this is handled
        // like a thrown failure.
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
            audioRecord.release();
            audioRecord = null;
            running = false;
            final Message msg1 = new Message();
            msg1.what = 0x05;
            handler.sendMessage(msg1);
            return;
        }
        // Holds 1280 samples, which is 8 frames of 160.
        final short[] buffer = new short[1280];
        final long startTime = SystemClock.elapsedRealtime();
        peakLevel=0;
        // len is the number of unconsumed samples at the front of buffer; flen is the number
        // handed to the encoder on the last pass.
        int len = 0, flen = 0;
        int count = 0;
        int bufferReadResult;
        int freeChunks;
        float currentPeak = 0;
        // setRunning(true) must have been called before run, or the loop exits at once with
        // peakLevel 0 and code 6 is sent.
        while (running) {
            if (len > 0) {
                // Moves the leftover samples that follow the handed-over frames to the front. For
                // example, after 500 samples were read, 480 were queued and buffer[480..500) moves
                // to buffer[0..20).
                System.arraycopy(buffer, flen, buffer, 0, len);
                String.valueOf(len);
                DebugLog.d();
            }
            // Keeps reading until at least one full frame is held; a read result of 0 or less ends
            // this loop.
            while (len < 160 && running
                    && (bufferReadResult = audioRecord.read(buffer, len, buffer.length - len)) > 0) {
                len += bufferReadResult;
            }
            // Reached when reading failed or running was cleared before a full frame arrived.
            if (len < 160) {
                break;
            }

            freeChunks = 0;
            // Rounds len down to whole frames: 500 gives freeChunks 480 and len 20.
            while (len >= 160) {
                freeChunks += 160;
                len -= 160;
            }
            flen = freeChunks;
            String.valueOf(freeChunks);
            DebugLog.d();
            count++;
            // Only every 16th sample is checked, so a peak lying between checked samples is
            // missed.
            for(int i=0;i<flen;i+=16){
            	float ft=Math.abs(buffer[i]);
            	if(ft>currentPeak)
            	currentPeak=ft;
            	if(ft>peakLevel)
            	peakLevel=ft;
            }
            // Report the level of the last blocks every third block
            if(count>1 && count%3==0){
            	windowPeak=currentPeak;
            	duration=SystemClock.elapsedRealtime()- startTime;   
            	handler.sendEmptyMessage(0x02);         
            	currentPeak=0;
            }
            // Only whole frames, the first flen samples, are queued; the remainder is kept for the
            // next pass.
            encoder.enqueue(buffer, flen);

            // The encoder thread is started on the first pass, once data is queued.
            if (!thread.isAlive()) {
                thread.start();
            }

        }

        Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
        
        // A peak of 0 means every sampled value was zero or no frame was read. This sends 6
        // instead of 4, and the encoder then ends without sending 3.
        if(peakLevel==0 ){
        	encoder.listener = null;
        	release();
        	duration=SystemClock.elapsedRealtime()- startTime;
        	Message msg1 = new Message();
        	msg1.what = 0x06;
        	handler.sendMessage(msg1);
        	return;
        }
        duration=SystemClock.elapsedRealtime()- startTime;
        // Code 4 makes the handler thread stop and release the recorder and end encoder recording;
        // the encoder's onComplete later sends code 3.
        Message msg1 = new Message();
    	msg1.what = 0x04;
    	handler.sendMessage(msg1);
    }

    /**
     * Setting false ends the recording loop after the read in progress returns; notify wakes any
     * thread waiting on lock.
     */
    public final void setRunning(final boolean value) {
        synchronized (lock) {
            running = value;
            if (running) {
                lock.notify();
            }
        }
    }
    
    public final boolean isRunning() {
    	boolean val;
        // Reading under lock orders this read after any setRunning call made in another thread.
        synchronized (lock) {
            val=running;
        }
        return val;
    }

   
}
