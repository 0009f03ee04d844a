/*
 * Records microphone audio and encodes it to an AMR file. startRecording opens an 8000 Hz 16-bit
 * PCM AudioRecord and starts RecordThread, which reads 320-byte frames and queues copies to
 * AmrEncodeThread; that thread feeds the native AMREncoder, which writes to outputPath.
 * stopRecording clears the shared volatile recording flag and releases the recorder, and audioLock
 * keeps that release from running in the middle of a read. The read loop then posts an empty frame
 * so the encoder wakes, drains the queue, shuts down and either deletes the file or reports its
 * length to RecordListener.
 */
package sh.lilith.lilithchat.lib.voice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import sh.lilith.lilithchat.jni.AMREncoder;
import sh.lilith.lilithchat.lib.log.Logger;

/**
 * 新的录音器
 */
public class VoiceRecorder2 {
    /**
     * Guards every read, creation and release of audioRecord, so the recording thread never reads
     * from a recorder that is being released.
     */
    private final Lock audioLock;
    private volatile AudioRecord audioRecord;
    private RecordListener recordListener;
    private AmrEncodeThread encodeThread;
    /**
     * Volatile because RecordThread sets it, the caller's thread clears it, and AmrEncodeThread
     * polls it in its loop condition.
     */
    private volatile boolean recording;

    private String outputPath; // 首次赋值后，在录音过程中不可更改
    private boolean useMr102;

    /**
     * Read by the encode thread after the queue drains, to choose between deleting the output file
     * and reporting its length.
     */
    private boolean discardOnFinish;

    public VoiceRecorder2(RecordListener listener) {
        this.recordListener = listener;
        this.audioLock = new ReentrantLock();
    }

    /**
     * Both callbacks run on worker threads: volume changes on RecordThread once per full frame,
     * completion on AmrEncodeThread.
     */
    public interface RecordListener {
        void onRecordVolumeChange(int volume);
        void onEncodeComplete(long amrFileLength);
    }

    /**
     * 开始录音
     * @param useMr102 是否使用mr102格式，否则使用mr515格式
     * @param outputPath 录音后输出amr文件的目标路径
     * @return 是否已开始录音
     */
    public boolean startRecording(boolean useMr102, String outputPath) {
        // Mode and path are stored before any thread starts because AmrEncodeThread reads them
        // when it initializes the encoder.
        this.useMr102 = useMr102;
        this.outputPath = outputPath;
        if (!initAudioRecord())
            return false;
        // The thread starts only after the recorder is up; a false return means no thread was
        // started.
        new RecordThread().start();
        return true;
    }

    public boolean start(boolean useMr102, String outputPath) {
        return startRecording(useMr102, outputPath);
    }

    public void stop(boolean discard) {
        stopRecording(discard);
    }

    /**
     * 结束录音
     * @param discard 是否已丢弃的方式结束录音
     */
    public void stopRecording(boolean discard) {
        // Stored before the flag is cleared so the encode thread, once it sees the cleared flag,
        // also sees this choice.
        this.discardOnFinish = discard;
        recording = false;
        if(audioRecord != null) {
            releaseAudioRecord();
        }
    }

    private boolean initAudioRecord() {
        // A recorder left from an earlier session is stopped and released before a new one is
        // made.
        if (audioRecord != null)
            releaseAudioRecord();

        this.audioLock.lock();

        try {
            // With an unsupported configuration this returns a negative error code, which the
            // AudioRecord constructor rejects with IllegalArgumentException, caught below.
            int bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_DEFAULT,
                    AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                    AudioFormat.CHANNEL_IN_DEFAULT,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                // Returning from inside try still runs the finally block, which releases an
                // uninitialized recorder and unlocks.
                return false;
            }
            // start recording
            audioRecord.startRecording();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Logger.error("AudioRecord initialization failed.exception=" + e.getMessage());
            return false;
        } finally {
            try {
                // A recorder that never initialized is released and set to null here, and the
                // inner finally lets go of the lock on every exit path.
                if (this.audioRecord != null
                        && (this.audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED)) {
                    Logger.error("AudioRecord initialization failed.start release");
                    this.audioRecord.release();
                    this.audioRecord = null;
                }
            } catch (Exception e) {
                // 这里也有可能噶，出现资源状态非法^_^
                e.printStackTrace();
                Logger.error("AudioRecord release failed.exception=" + e.getMessage());
            } finally {
                this.audioLock.unlock();
            }
        }

        return true;
    }

    private void releaseAudioRecord() {

        this.audioLock.lock();

        try {
            // An uninitialized recorder is skipped and stays in the field; otherwise stop and
            // release errors are swallowed and the field is cleared.
            if (this.audioRecord != null
                    && this.audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {

                try {
                    this.audioRecord.stop();
                    this.audioRecord.release();
                } catch (Exception e) {
                }

                this.audioRecord = null;
            }
        } finally {
            this.audioLock.unlock();
        }
    }

    class RecordThread extends Thread {
        public RecordThread() {
            setName("VoiceRecorder");
        }
        @Override
        public void run() {
            recording = true;
            encodeThread = new AmrEncodeThread();
            encodeThread.start();

            // 320 bytes are 160 16-bit samples, the size of one AMR frame at 8000 Hz.
            final int bufferSize = 320;
            byte[] buffer = new byte[320];
            int offset = 0;

            Logger.info(">>>> start recording....");

            while (true) {
                if (recording) {

                    audioLock.lock();

                    int read = 0;

                    try {
                        // Partial reads accumulate: each read fills from offset, and a frame is
                        // handed on only when offset reaches 320.
                        if (audioRecord != null)
                            read = audioRecord.read(buffer, offset, bufferSize
                                    - offset);
                        else {
                            // A null recorder means stopRecording has released it, so the loop
                            // ends.
                            break;
                        }
                    } catch (Exception e) {
                        // After an exception read stays 0, so nothing is added and the loop tries
                        // again.
                        Logger.error("AudioRecorder.read fail...." + e.getMessage());
                    } finally {
                        audioLock.unlock();
                    }

                    if (read >= 0) {
                        offset += read;
                        if (offset == bufferSize) {
                            //拷贝不能偷懒（意思就是不能直接传递buffer给encodeThread）
                            encodeThread.enqueue(buffer.clone());
                            if (recordListener != null) {
                                int vol = computeVolume(buffer, offset);
                                recordListener.onRecordVolumeChange(vol);
                            }
                            offset = 0;
                        }

                    } else {
                        // A negative result is an AudioRecord error code and ends the recording.
                        break;
                    }

                } else {
                    break;
                }
            }
            // Clearing the flag here also covers exits caused by read errors, so the encoder's
            // loop condition can end.
            recording = false;
            encodeThread.enqueue(new byte[0]); //发一个非法值，通知结束encode
            // Releases the recorder on every exit from the loop, including error exits.
            releaseAudioRecord();
        }

        public int computeVolume(byte[] pcm, int readSize) {
            long v = 0;
            for (int i = 0; i < readSize; i += 2) {
                // Assembles each little-endian 16-bit sample; values of 32768 and above are
                // negative samples and are folded to a magnitude by 65535 - c.
                int c = (pcm[i]&0xff) + (((int)pcm[i+1]&0xff) << 8);
                if (c >= 32768) {
                    c = 65535 - c;
                }
                v += Math.abs(c);
            }
            // The sum is divided by the byte count, not the sample count, then turned into
            // decibels and scaled so 80 dB maps to 100. With every sample at magnitude 1000: 160 ×
            // 1000 / 320 = 500, 20·log10(500) ≈ 54, and 54 / 80 × 100 gives 67.
            double db = readSize > 0 ? 20 * Math.log10(v / (double) readSize) : 0.0;
            int dBValue = (int) Math.round(db);
            return (int) ((dBValue / 80.0f) * 100);
        }
    }

    class AmrEncodeThread extends Thread {
        /**
         * Unbounded FIFO queue, so add never blocks the recording thread and frames are encoded in
         * capture order.
         */
        private BlockingQueue<byte[]> pendingFrames;
        public AmrEncodeThread() {
            setName("AMREncode");
            pendingFrames = new LinkedBlockingDeque<>();
        }
        public void enqueue(byte[] data) {
            pendingFrames.add(data);
        }
        @Override
        public void run() {
            Logger.info(">>>> start encoding....");
            try {
                // 初始化编码器
                AMREncoder.initEncoder((useMr102 ? AMREncoder.AmrMode.MR102 : AMREncoder.AmrMode.MR515).ordinal(), outputPath);
                // 等待录音队列中存在待编码的音频数据，以及录音已结束
                while (recording || pendingFrames.size() > 0) {
                    byte[] data = null;
                    try {
                        // take blocks until a frame arrives, which is why the recording thread
                        // sends an empty array at the end: the blocked take returns and the loop
                        // condition is checked again. An interrupt leaves data null and the loop
                        // carries on.
                        data = pendingFrames.take();
                    } catch (InterruptedException e) {}
                    // Empty arrays are the end marker and are not encoded.
                    if (data != null && data.length > 0) {
                        AMREncoder.encode(data, data.length);
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // 编码器的回收
                Logger.info(">>>> stop encoding...");
                // Runs even when initialization or encoding throws, so the native encoder is
                // destroyed before the file is deleted or measured.
                AMREncoder.destroyEncoder();
            }
            // 通知已完成
            if (discardOnFinish) {
                // A discarded recording is removed only now, after the encoder has stopped writing
                // to it.
                new File(outputPath).delete();
            } else if (recordListener != null) {
                recordListener.onEncodeComplete(new File(outputPath).length());
            }
        }
    }
}
