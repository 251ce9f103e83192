/*
 * Plays sounds on two channels through MIDP media players, driven by a command queue that a
 * background thread drains. Callers store sound data with loadSound, then post play, stop, pause
 * or resume requests; each request becomes a five-int entry in a channel's seven-slot ring inside
 * commandQueue. The thread started by init calls processQueue about every 83 ms, which dequeues
 * each channel's entries and calls prepare, play, stopPlayer, pausePlayer, resumePlayer or
 * closePlayer. init must run first, since it builds every array and sets ready, which gates most
 * methods; release stops the thread and frees everything again.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundPlayer
    implements Runnable
{

    GameCanvas owner;
	
    /**
     * Master volume percentage, set to 100 by init and multiplied into each player's level in
     * play.
     */
    int volume;
    int soundCount;
    /**
     * True only between init and release; while false, queueing, storing and closing do nothing.
     */
    boolean ready;
    byte sounds[][];
    int typeCodes[];
    Player players[];
    int loadedSounds[];
    int priorities[];
    /**
     * Per channel: 0 no prepared player, 1 prepared or stopped, 2 playing, 3 paused.
     */
    int state[];
    int volumes[];
    int repeat[];
    Thread soundThread;
    /**
     * Two channels of seven entries of five ints: type, sound, priority, volume, loop. Types are 1
     * prepare, 2 close, 3 play, 4 stop, 5 pause, 6 resume; 0 marks an entry voided by enqueue,
     * which processQueue skips.
     */
    int commandQueue[];
    int head[];
    int queueLength[];
    /**
     * Set under the lock at the start of processQueue so the sound thread and a direct call from
     * stopAll never drain the queues at the same time.
     */
    boolean processingStarted;
    /**
     * Holds a dequeued entry in slots 0 to 4 and, in slot 5, the queue length seen before the
     * dequeue, so 0 there means nothing was taken.
     */
    int cmdBuffer[];

    SoundPlayer(GameCanvas c)
    {
        owner = c;
    }

    // Wraps a queue position into the range 0..6.
    final int wrapQueueIndex(int i)
    {
        // Example: 8 becomes 1 and -1 becomes 6.
        for(; i >= 7; i -= 7);
        for(; i < 0; i += 7);
        return i;
    }

    final int queueEntryOffset(int i, int _i)
    {
        // Example: channel 1, position 3 gives 35 + 15 = 50.
        return (i * 7 * 5) + (_i * 5);
    }

    final void enqueue(int i, int type, int sound, int priority, int volume, int loop)
    {
        if(!ready)
            return;
        int _head = head[i];
        int _tail = wrapQueueIndex(_head + queueLength[i]);
        // Walks pending entries from newest to oldest and voids those of the same type; for play
        // and prepare, only those whose priority is at least the new one are voided, so
        // lower-priority requests survive.
        for(int j = 0; j < queueLength[i]; j++)
        {
            int index = queueEntryOffset(i, wrapQueueIndex(_tail - j - 1));
            if(commandQueue[index + 0] == type && ((type != 3 && type != 1) || commandQueue[index + 2] >= priority))
                commandQueue[index + 0] = 0;
        }

        int index = queueEntryOffset(i, _tail);
        commandQueue[index + 0] = type;
        commandQueue[index + 1] = sound;
        commandQueue[index + 2] = priority;
        commandQueue[index + 3] = volume;
        commandQueue[index + 4] = loop;
        // An eighth pending entry on a channel takes the oldest slot, and the oldest entry is
        // dropped, so the count stays at 7.
        if(queueLength[i] == 7)
            head[i] = wrapQueueIndex(head[i] + 1);
        else
            queueLength[i]++;
    }

    /**
     * Enqueue and dequeue both lock on this object, because game code adds entries while the sound
     * thread removes them.
     */
    final synchronized void enqueueSync(int i, int j, int k, int l, int i1, int j1)
    {
        enqueue(i, j, k, l, i1, j1);
    }

    final void schedule(int i, int j, int k, int l, int i1, int j1)
    {
        enqueueSync(i, j, k, l, i1, j1);
    }

    final void scheduleCommand(int i, int c)
    {
        schedule(i, c, -1, -1, -1, -1);
    }

    final void dequeue(int i, int cmd[])
    {
        // Records the length before removing, which is how fetch callers tell an empty queue
        // apart.
        cmd[5] = queueLength[i];
        if(queueLength[i] > 0)
        {
            int index = queueEntryOffset(i, head[i]);
            System.arraycopy(commandQueue, index, cmd, 0, 5);
            head[i] = wrapQueueIndex(head[i] + 1);
            queueLength[i]--;
        }
    }

    final synchronized void dequeueSync(int i, int j[])
    {
        dequeue(i, j);
    }

    final void fetch(int i, int j[])
    {
        dequeueSync(i, j);
    }

    final void init(int numSounds)
    {
        // Both the player arrays and the queue are fixed at two channels, whatever numSounds is;
        // numSounds only sizes the sound tables.
        players = new Player[2];
        loadedSounds = new int[2];
        priorities = new int[2];
        state = new int[2];
        volumes = new int[2];
        repeat = new int[2];
        commandQueue = new int[70];
        head = new int[2];
        queueLength = new int[2];
        cmdBuffer = new int[6];
        for(int i = 0; i < 2; i++)
        {
            loadedSounds[i] = -1;
            head[i] = 0;
            queueLength[i] = 0;
        }

        soundCount = numSounds;
        // Sound tables are indexed by sound number, so valid numbers are 0 to numSounds - 1.
        sounds = new byte[soundCount][];
        typeCodes = new int[soundCount];
        volume = 100;
        ready = true;
        soundThread = new Thread(this);
        soundThread.start();
    }

    final void release()
    {
        if(!ready)
            return;
        stopAll();
        // The sound thread is ended and waited for before the players and arrays go.
        Thread thread = soundThread;
        soundThread = null;
        try
        {
            if(thread != null)
                thread.join();
        }
        catch(Exception ex) { }
        for(int i = 0; i < 2; i++)
            closePlayer(i);

        players = null;
        ready = false;
        for(int i = 0; i < soundCount; i++)
            sounds[i] = null;

        sounds = null;
        typeCodes = null;
        loadedSounds = null;
        priorities = null;
        state = null;
        volumes = null;
        repeat = null;
        soundThread = null;
        commandQueue = null;
        head = null;
        queueLength = null;
        cmdBuffer = null;
        System.gc();
    }

    final void loadSound(byte data[], int sound)
    {
        storeSound(data, sound, false);
    }

    final void storeSound(byte data[], int sound, boolean asyncLoad)
    {
        if(!ready)
        {
            return;
        } else
        {
            // Only keeps the bytes and the type code; a player is created later, when prepare runs
            // on the sound thread.
            sounds[sound] = data;
            typeCodes[sound] = owner.getSoundType(sound);
            return;
        }
    }

    final void queuePlay(int slot, int sound, int loop, int volume, int priority)
    {
        // A negative sound or zero volume is dropped before it reaches the queue.
        if(sound < 0 || volume == 0)
            return;
        schedule(slot, 3, sound, priority, volume, loop);
    }

    final void queueStop(int i)
    {
        scheduleCommand(i, 4);
    }

    final void queuePause(int i)
    {
        scheduleCommand(i, 5);
    }

    final void queueResume(int i)
    {
        scheduleCommand(i, 6);
    }

    final void prepare(int slot, int sound, int priority)
    {
        // A channel that is playing keeps its sound when its stored priority is lower than the
        // request's.
        if(state[slot] == 2 && priorities[slot] < priority)
            return;
        // Reuses the existing player when the same sound is already prepared, avoiding a reload.
        if(loadedSounds[slot] == sound && state[slot] != 0)
            return;
        closePlayer(slot);
        if(players[slot] == null)
        {
            if(sounds[sound] == null)
                return;
            try
            {
                // Each new player reads from a fresh stream over the stored bytes; a failure
                // leaves the slot empty and the method returns below.
                players[slot] = Manager.createPlayer(new ByteArrayInputStream(sounds[sound]), owner.getContentType(typeCodes[sound]));
            }
            catch(Exception ex) { }
        }
        if(players[slot] == null)
            return;
        try
        {
            players[slot].realize();
        }
        catch(Exception ex) { }
        try
        {
            players[slot].prefetch();
        }
        catch(Exception ex) { }
        state[slot] = 1;
        loadedSounds[slot] = sound;
    }

    final void play(int slot, int sound, int priority, int loop, int volume)
    {
        if(GameCanvas.muted)
            return;
        prepare(slot, sound, priority);
        // Checked again after prepare, since muting can change while the player is being created.
        if(GameCanvas.muted)
            return;
        if(state[slot] == 1 && players[slot] != null)
        {
            // A loop of 0 means endless playback, which MMAPI expresses as -1.
            if(loop == 0)
                players[slot].setLoopCount(-1);
            else
                players[slot].setLoopCount(loop);
            VolumeControl vc = (VolumeControl)players[slot].getControl("VolumeControl");
            // Scales channel volume by master volume into 0 to 80; for example 100 and 100 give
            // 100 * 100 * 80 / 10000 = 80.
            vc.setLevel(volume * this.volume * 80 / 10000);
            try
            {
                // Rewinds so a replayed sound starts from the beginning.
                players[slot].setMediaTime(0L);
            }
            catch(Exception ex) { }
            try
            {
                players[slot].start();
            }
            catch(Exception ex) { }
            state[slot] = 2;
            volumes[slot] = volume;
            repeat[slot] = loop;
            priorities[slot] = priority;
            loadedSounds[slot] = sound;
        }
    }

    final void stopPlayer(int i)
    {
        if(players[i] == null)
            return;
        try
        {
            players[i].stop();
        }
        catch(Exception ex) { }
        // A stopped player stays allocated, so a later play of the same sound skips reloading.
        state[i] = 1;
    }

    final void pausePlayer(int i)
    {
        if(state[i] != 2)
            return;
        if(players[i] == null)
            return;
        try
        {
            players[i].stop();
        }
        catch(Exception ex) { }
        state[i] = 3;
    }

    final void resumePlayer(int i)
    {
        if(state[i] != 3)
            return;
        if(players[i] == null)
            return;
        try
        {
            players[i].start();
        }
        catch(Exception ex) { }
        state[i] = 2;
    }

    final void restartThread()
    {
        if(soundThread != null && !soundThread.isAlive())
        {
            soundThread = new Thread(this);
            soundThread.start();
        }
    }

    final void processQueue()
    {
        synchronized(this)
        {
            // A second caller returns at once instead of waiting for the running pass.
            if(processingStarted)
                return;
            processingStarted = true;
        }
        if(!ready)
            return;
        for(int i = 0; i < 2; i++)
        {
            fetch(i, cmdBuffer);
            // Before acting on new commands, a channel marked playing whose player is no longer
            // started is moved back to prepared.
            if(cmdBuffer[5] > 0)
                if(state[i] == 2)
                {
                    boolean flag = false;
                    try
                    {
                        flag = isStarted(i);
                    }
                    catch(Exception ex)
                    {
                        flag = false;
                    }
                    if(!flag)
                    {
                        // The player has finished on its own.
                        state[i] = 1;
                    }
                }
            // The first fetched entry is handled before the next fetch; the loop ends when fetch
            // finds the queue empty.
            for(; cmdBuffer[5] > 0; fetch(i, cmdBuffer))
            {
                try
                {
                    switch(cmdBuffer[0])
                    {
                    case 3:
                        // Entry fields are stored as priority, volume, loop but play takes loop
                        // before volume, hence the reordering.
                        play(i, cmdBuffer[1], cmdBuffer[2], cmdBuffer[4], cmdBuffer[3]);
                        break;

                    case 4:
                        stopPlayer(i);
                        break;

                    case 5:
                        pausePlayer(i);
                        break;

                    case 6:
                        resumePlayer(i);
                        break;

                    case 1:
                        prepare(i, cmdBuffer[1], cmdBuffer[2]);
                        break;

                    case 2:
                        closePlayer(i);
                        break;
                    }
                }
                catch(Exception ex) { }
            }
        }
        processingStarted = false;
    }

    public final void run()
    {
        do
        {
            // release clears soundThread, so the loop ends at its next pass.
            if(soundThread == null)
                break;
            processQueue();
            try
            {
                // Polls the queue roughly twelve times per second; release ends the loop by
                // clearing soundThread.
                Thread.sleep(83L);
            }
            catch(Exception ex) { }
        } while(true);
    }

    protected final boolean isStarted(int slot)
    {
        if(!ready)
            return false;
        if(slot >= 2)
            return false;
        if(players[slot] != null)
        {
            // 400 is Player.STARTED, so only an actually running player counts as started.
            if(players[slot].getState() != 400)
            {
                return false;
            } else
            {
                return true;
            }
        } else
        {
            return false;
        }
    }

    final void closePlayer(int slot)
    {
        if(!ready)
            return;
        if(players[slot] != null)
        {
            try
            {
                // Each teardown step is tried separately so a failure in stop or deallocate still
                // lets close run.
                try
                {
                    players[slot].stop();
                }
                catch(Exception ex) { }
                try
                {
                    players[slot].deallocate();
                }
                catch(Exception ex) { }
                try
                {
                    players[slot].close();
                }
                catch(Exception ex) { }
            }
            catch(Exception ex) { }
            players[slot] = null;
            System.gc();
        }
        // Resetting state and loadedSounds makes the next prepare build a fresh player.
        state[slot] = 0;
        loadedSounds[slot] = -1;
    }

    final void stopAll()
    {
        for(int i = 0; i < 2; i++)
            queueStop(i);

        // When muted, the stops are carried out at once on the calling thread instead of waiting
        // for the sound thread.
        if(GameCanvas.muted)
            processQueue();
    }

    final int getCurrentSound(int slot)
    {
        if(!ready)
            return -1;
        // Returns -1 when released or when nothing is loaded on the channel.
        if(loadedSounds != null)
            return loadedSounds[slot];
        else
            return -1;
    }
}
