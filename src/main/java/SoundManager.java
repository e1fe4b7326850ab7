/*
 * Plays sounds on two channels through MIDP media Players, keeping all state in static fields.
 * initialize allocates the arrays and starts a worker thread that drains every channel's command
 * queue and then sleeps 71 ms. queuePlay, queueStop and queueRelease only append commands, so
 * channel Players are started and stopped on the worker. playSound must first create, realize and
 * prefetch a sound's Player in loadedPlayers, which a channel then borrows when a play command
 * reaches it. Each channel's queue is a 7-slot ring of 5-int records in one flat array, changed
 * through the synchronized enqueue and dequeue.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager
    implements Runnable
{

    /**
     * Folds any index into 0..6 by subtracting or adding the queue length: 9 gives 2 and -1 gives
     * 6.
     */
    private static int wrapIndex(int index)
    {
        while(index >= QUEUE_LENGTH) 
            index -= QUEUE_LENGTH;
        do
        {
            if(index >= 0)
                break;
            index += QUEUE_LENGTH;
        } while(true);
        return index;
    }

    /**
     * Flat offset of a queue record, channel * 35 + position * 5, so channel 1, position 2 starts
     * at 45. Field offsets are added to it.
     */
    private static int slotOffset(int channel, int position)
    {
        return channel * QUEUE_LENGTH * SLOT_SIZE + position * SLOT_SIZE;
    }

    /**
     * Reads one field of a channel's oldest queued command.
     */
    private static int readSlot(int channel, int field)
    {
        int offset = slotOffset(channel, queueHeads[channel]) + field;
        return commandQueue[offset];
    }

    /**
     * Appends a command at tail = head + size. First it scans the queued commands newest first and
     * turns each earlier one with the same code into CMD_NONE, which processQueue later skips. A
     * queued play or load is cancelled only when its priority is at least the new one's. For a new
     * play of priority 3, a queued play of priority 5 is cancelled, while one of priority 2 stays.
     */
    private static synchronized void enqueue(int channel, int command, int soundId, int priority, int level, int loopCount)
    {
        if(!enabled)
            return;
        int head = queueHeads[channel];
        int size = queueSizes[channel];
        int tail = wrapIndex(head + size);
        // An older queued command of the same kind is dropped; play and load only when not outranked
        for(int n = 0; n < size; n++)
        {
            int offset = slotOffset(channel, wrapIndex((tail - n) - 1));
            if(commandQueue[offset + CQSLOT_CMD] == command)
            {
                if(command == CMD_PLAY || command == CMD_LOAD)
                {
                    int queuedPriority = commandQueue[offset + CQSLOT_PRIORITY];
                    if(queuedPriority >= priority)
                        commandQueue[offset + CQSLOT_CMD] = CMD_NONE;
                } else
                {
                    commandQueue[offset + CQSLOT_CMD] = CMD_NONE;
                }
            }
        }

        int slot = slotOffset(channel, tail);
        commandQueue[slot + CQSLOT_CMD] = command;
        commandQueue[slot + CQSLOT_SOUNDID] = soundId;
        commandQueue[slot + CQSLOT_PRIORITY] = priority;
        commandQueue[slot + CQSLOT_VOLUME] = level;
        commandQueue[slot + CQSLOT_LOOPCOUNT] = loopCount;
        // The size grows only after all five fields are written.
        queueSizes[channel]++;
    }

    /**
     * Queues a command that needs no sound, with every data field set to -1.
     */
    private static void enqueueSimple(int channel, int command)
    {
        enqueue(channel, command, -1, -1, -1, -1);
    }

    /**
     * Drops the oldest command by advancing the head around the ring.
     */
    private static synchronized void dequeue(int channel)
    {
        queueHeads[channel] = wrapIndex(queueHeads[channel] + 1);
        queueSizes[channel]--;
    }

    /**
     * count sizes the per-sound arrays, so sound ids must stay below it, while the channel arrays
     * always have two entries. Volume starts at 100, and the worker thread starts at once.
     */
    public static void initialize(int count)
        throws Exception
    {
        activePlayers = new Player[MAX_CHANNELS];
        loadedPlayers = new Player[count];
        lastSoundIds = new int[MAX_CHANNELS];
        playCounts = new int[MAX_CHANNELS];
        channelStates = new int[MAX_CHANNELS];
        channelVolumes = new int[MAX_CHANNELS];
        loopCounts = new int[MAX_CHANNELS];
        commandQueue = new int[MAX_CHANNELS * QUEUE_LENGTH * SLOT_SIZE];
        queueHeads = new int[MAX_CHANNELS];
        queueSizes = new int[MAX_CHANNELS];
        for(int channel = 0; channel < MAX_CHANNELS; channel++)
        {
            queueHeads[channel] = 0;
            queueSizes[channel] = 0;
        }

        channelCount = count;
        soundData = new byte[channelCount][];
        soundTypes = new int[channelCount];
        volume = 100;
        enabled = true;
        instance = new SoundManager();
        updateThread = new Thread(instance);
        updateThread.start();
    }

    /**
     * Does nothing when disabled or for a negative index. Otherwise it opens the pack, reads
     * resource index and prepares its Player in the same slot, without starting playback.
     */
    public static void playSound(String packName, int index)
        throws Exception
    {
        if(!enabled)
            return;
        if(index < 0)
            return;
        GameCore.openResourcePack(packName);
        byte data[] = GameCore.readResource(index);
        createPlayer(data, GameCore.lastResourceType, index);
    }

    /**
     * realize and prefetch make the Player ready to start, so a later play command only has to set
     * the loop count, volume and position.
     */
    private static void createPlayer(byte data[], int type, int index)
        throws Exception
    {
        if(!enabled)
            return;
        soundData[index] = data;
        soundTypes[index] = type;
        loadedPlayers[index] = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), GameCore.getMimeType(soundTypes[index]));
        loadedPlayers[index].realize();
        loadedPlayers[index].prefetch();
    }

    public static final void queueRelease(int channel)
    {
        enqueue(channel, CMD_RELEASE, -1, -1, -1, -1);
    }

    /**
     * A negative sound id or a zero level queues nothing. A loopCount of 0 later means loop
     * forever.
     */
    public static void queuePlay(int channel, int soundId, int loopCount, int level, int priority)
    {
        if(soundId < 0 || level == 0)
            return;
        enqueue(channel, CMD_PLAY, soundId, priority, level, loopCount);
    }

    public static final void queueStop(int channel)
    {
        enqueueSimple(channel, CMD_STOP);
    }

    /**
     * Points a channel at the Player for the queued sound. A channel that is playing keeps its
     * sound when the new command's priority is higher than the playing one's: with 2 playing, a
     * new 5 keeps the old sound and a new 1 replaces it. The same sound already held is kept, and
     * a sound id with no loaded Player leaves the channel empty.
     */
    private static void loadChannel(int channel)
        throws Exception
    {
        int soundId = readSlot(channel, CQSLOT_SOUNDID);
        int priority = readSlot(channel, CQSLOT_PRIORITY);
        if(channelStates[channel] == CHANNEL_PLAYING && playCounts[channel] < priority)
            return;
        if(lastSoundIds[channel] == soundId && channelStates[channel] != CHANNEL_EMPTY)
            return;
        releaseChannel(channel);
        activePlayers[channel] = loadedPlayers[soundId];
        if(activePlayers[channel] == null)
            return;
        channelStates[channel] = CHANNEL_LOADED;
        lastSoundIds[channel] = soundId;
    }

    /**
     * Starts only if loadChannel left the channel loaded, so a request for the sound that is still
     * playing does nothing. Volume is the master volume times the level, divided by 100: master
     * 100 and level 50 give 50.
     */
    private static void startChannel(int channel)
        throws Exception
    {
        loadChannel(channel);
        if(channelStates[channel] != CHANNEL_LOADED)
            return;
        if(activePlayers[channel] == null)
            return;
        int soundId = readSlot(channel, CQSLOT_SOUNDID);
        int priority = readSlot(channel, CQSLOT_PRIORITY);
        int loopCount = readSlot(channel, CQSLOT_LOOPCOUNT);
        int level = readSlot(channel, CQSLOT_VOLUME);
        // A loop count of 0 becomes -1, which makes the Player repeat indefinitely.
        if(loopCount == 0)
            activePlayers[channel].setLoopCount(-1);
        else
            activePlayers[channel].setLoopCount(loopCount);
        VolumeControl volumeControl = (VolumeControl)((Controllable)activePlayers[channel]).getControl("VolumeControl");
        volumeControl.setLevel(volume * level * 100 / 10000);
        // Rewinds so that a replayed sound starts from the beginning.
        activePlayers[channel].setMediaTime(0L);
        activePlayers[channel].start();
        channelStates[channel] = CHANNEL_PLAYING;
        channelVolumes[channel] = level;
        loopCounts[channel] = loopCount;
        playCounts[channel] = priority;
        lastSoundIds[channel] = soundId;
    }

    /**
     * Keeps the Player assigned, so a later play of the same sound restarts it without reloading.
     */
    private static void stopChannel(int channel)
        throws Exception
    {
        if(activePlayers[channel] == null)
            return;
        activePlayers[channel].stop();
        channelStates[channel] = CHANNEL_LOADED;
    }

    /**
     * Acts only on a playing channel.
     */
    private static void pauseChannel(int channel)
        throws Exception
    {
        if(channelStates[channel] != CHANNEL_PLAYING)
            return;
        if(activePlayers[channel] == null)
            return;
        activePlayers[channel].stop();
        channelStates[channel] = CHANNEL_PAUSED;
    }

    private static void resumeChannel(int channel)
        throws Exception
    {
        if(channelStates[channel] != CHANNEL_PAUSED)
            return;
        if(activePlayers[channel] == null)
            return;
        activePlayers[channel].start();
    }

    /**
     * Starts a new worker on the existing instance if the previous thread has ended.
     */
    public static void resumeThread()
    {
        if(updateThread != null && !updateThread.isAlive())
        {
            updateThread = new Thread(instance);
            updateThread.start();
        }
    }

    private static void processQueue()
    {
        if(!enabled)
            return;
        for(int channel = 0; channel < MAX_CHANNELS; channel++)
        {
            // Before the queue runs, a channel marked playing whose Player is no longer started,
            // for example after its sound ended, is set back to loaded, so it can be replaced or
            // restarted.
            if(queueSizes[channel] > 0 && channelStates[channel] == CHANNEL_PLAYING)
            {
                boolean ready;
                try
                {
                    ready = isChannelReady(channel);
                }
                catch(Exception e)
                {
                    ready = false;
                }
                if(!ready)
                    channelStates[channel] = CHANNEL_LOADED;
            }
            // Drains every queued command. Each one is dequeued even when it throws, and a
            // cancelled CMD_NONE matches no case.
            while(queueSizes[channel] > 0) 
            {
                try
                {
                    int command = readSlot(channel, CQSLOT_CMD);
                    switch(command)
                    {
                    case 1: // '\001'
                        loadChannel(channel);
                        break;

                    case 3: // '\003'
                        startChannel(channel);
                        break;

                    case 4: // '\004'
                        stopChannel(channel);
                        break;

                    case 2: // '\002'
                        releaseChannel(channel);
                        break;

                    case 5: // '\005'
                        pauseChannel(channel);
                        break;

                    case 6: // '\006'
                        resumeChannel(channel);
                        break;
                    }
                }
                catch(Exception e) { }
                dequeue(channel);
            }
        }

    }

    /**
     * Repeats until updateThread is null, processing the queues about every 71 ms.
     */
    public final void run()
    {
        do
        {
            if(updateThread == null)
                break;
            processQueue();
            try
            {
                Thread.sleep(71);
            }
            catch(Exception e) { }
        } while(true);
    }

    /**
     * True only while the channel's Player is in the STARTED state.
     */
    private static boolean isChannelReady(int channel)
        throws Exception
    {
        if(!enabled)
            return false;
        if(activePlayers[channel] == null)
            return false;
        if(activePlayers[channel].getState() != Player.STARTED)
            return false;
        else
            return true;
    }

    /**
     * Stops the Player and drops the channel's reference to it. The Player stays in loadedPlayers
     * for reuse.
     */
    private static void releaseChannel(int channel)
        throws Exception
    {
        if(!enabled)
            return;
        if(activePlayers[channel] != null)
        {
            activePlayers[channel].stop();
            activePlayers[channel] = null;
            System.gc();
        }
        channelStates[channel] = CHANNEL_EMPTY;
    }

    /**
     * Master volume that startChannel scales each level by. At 100 the level is used unchanged.
     */
    public static int volume = 0;
    public static int channelCount = 0;
    private static boolean enabled = false;
    private static byte soundData[][] = (byte[][])null;
    private static int soundTypes[] = null;
    private static Player activePlayers[] = null;
    private static Player loadedPlayers[] = null;
    private static int lastSoundIds[] = null;
    /**
     * Priority of the sound last started on each channel, which loadChannel compares against.
     */
    private static int playCounts[] = null;
    /**
     * Per-channel state, one of the CHANNEL_ values.
     */
    private static int channelStates[] = null;
    private static int channelVolumes[] = null;
    private static int loopCounts[] = null;
    private static Thread updateThread = null;
    private static SoundManager instance = null;
    private static final int MAX_CHANNELS = 2;
    private static final int QUEUE_LENGTH = 7;
    private static final int SLOT_SIZE = 5;
    private static final int CQSLOT_CMD = 0;
    private static final int CQSLOT_SOUNDID = 1;
    private static final int CQSLOT_PRIORITY = 2;
    private static final int CQSLOT_VOLUME = 3;
    private static final int CQSLOT_LOOPCOUNT = 4;
    private static final int CMD_NONE = 0;
    private static final int CMD_LOAD = 1;
    private static final int CMD_RELEASE = 2;
    private static final int CMD_PLAY = 3;
    private static final int CMD_STOP = 4;
    private static final int CHANNEL_EMPTY = 0;
    private static final int CHANNEL_LOADED = 1;
    private static final int CHANNEL_PLAYING = 2;
    private static final int CHANNEL_PAUSED = 3;
    /**
     * Ring buffers for both channels: MAX_CHANNELS * QUEUE_LENGTH records of SLOT_SIZE ints,
     * indexed through slotOffset.
     */
    private static int commandQueue[] = (int[])null;
    /**
     * Index of the oldest queued record per channel. queueSizes counts records from it.
     */
    private static int queueHeads[] = null;
    private static int queueSizes[] = null;
}
