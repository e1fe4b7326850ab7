/*
 * Runs a two-player Bluetooth L2CAP link, either by hosting a service that waits in acceptAndOpen
 * or by running an inquiry that keeps devices whose major and minor class match the local one and
 * searches each in turn for the service UUID. A worker thread from startHosting or connectTo opens
 * the connection, sends a hello with the hash of GameCore.gameVersion and waits up to 1600 ms for
 * the peer's hello, which tick's receiveData stores in handshakeCode. After a match the worker
 * keeps flushing sendBuffer, where each send method appends an encoded message through
 * writeBuffer. tick also decodes incoming messages into GameCore fields, pings the peer, advances
 * the search and turns pending errors into screen changes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

public final class BluetoothLink
    implements Runnable, DiscoveryListener
{

    /**
     * Can throw BluetoothStateException from LocalDevice.getLocalDevice. The closing reset also
     * makes the device non-discoverable, so a new link starts hidden until startHosting.
     */
    public BluetoothLink()
        throws BluetoothStateException
    {
        discoveredDevices = new RemoteDevice[MAX_DEVICES];
        serviceDevices = new RemoteDevice[MAX_DEVICES];
        serviceRecords = new ServiceRecord[MAX_DEVICES][];
        deviceNames = new String[MAX_SERVICES];
        connection = null;
        notifier = null;
        // This size also sets the initial capacity of sendBuffer and of each outgoing message
        // buffer, and one receive call reads at most this many bytes.
        receiveBuffer = new byte[672];
        serviceUuid = "49B7F49E0B8547c986495C19F62712D1";
        gameName = "PANZER";
        connectionUrl = new StringBuffer().append("btl2cap://localhost:").append(serviceUuid).append(TOKEN_AUTHENTICATE).append(TOKEN_AUTHORIZE).append(TOKEN_ENCRYPT).append(";name=").append(gameName).toString();
        inquiring = false;
        searchComplete = false;
        readySent = false;
        errorPending = false;
        remoteActive = false;
        hosting = false;
        connected = false;
        flushing = false;
        sendBuffer = new ByteArrayOutputStream(receiveBuffer.length);
        // -1 means no hello has been received yet, and run's wait loop watches for it to change.
        handshakeCode = -1;
        localDevice = LocalDevice.getLocalDevice();
        localDeviceClass = localDevice.getDeviceClass();
        // -1 means no service search is pending, so resolveSearchIndex rejects every transaction
        // ID.
        searchId = -1;
        reset();
    }

    /**
     * Keeps only devices whose major and minor class both equal the local device's, so unrelated
     * devices are never searched. Each kept device goes into the next free slot of
     * discoveredDevices.
     */
    public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass)
    {
        if(deviceClass.getMajorDeviceClass() == localDeviceClass.getMajorDeviceClass() && deviceClass.getMinorDeviceClass() == localDeviceClass.getMinorDeviceClass())
            discoveredDevices[discoveredCount++] = device;
    }

    /**
     * With no matching device, discovery ends and the name list shows the failure text. Otherwise,
     * setting searchIndex to -1 and searchComplete to true lets the next searchNextDevice call
     * start with device 0, because it searches searchIndex + 1.
     */
    public final void inquiryCompleted(int discType)
    {
        if(discoveredCount == 0)
        {
            stopDiscovery();
            updateDeviceNames();
        } else
        {
            searchIndex = -1;
            searchComplete = true;
        }
    }

    /**
     * Callbacks for a transaction other than the current search are dropped. Only the first record
     * is checked: its service class list, if present, is turned into text and must contain the
     * UUID regardless of case, while a record without that attribute is accepted. An accepted
     * device takes the next service slot, and its whole record array is kept for connectToService.
     */
    public final void servicesDiscovered(int transId, ServiceRecord records[])
    {
        int deviceIndex = 0;
        if((deviceIndex = resolveSearchIndex(transId)) == -1)
            return;
        try
        {
            matched:
            {
                // The service class list must name our own service UUID
                DataElement classIds;
                if((classIds = records[0].getAttributeValue(ATTR_SERVICE_CLASS_ID_LIST)) != null)
                {
                    int found = new StringBuffer().append("").append(classIds).toString().toUpperCase().indexOf(serviceUuid.toUpperCase());
                    if(found < 0)
                        break matched;
                }
                serviceRecords[serviceCount] = records;
                serviceDevices[serviceCount] = discoveredDevices[deviceIndex];
                incrementServiceCount();
                updateDeviceNames();
            }
        }
        catch(Exception e)
        {
            // Any failure, such as an empty records array, becomes a generic error that also
            // resets the link.
            reportError();
        }
    }

    /**
     * Marks the current search as finished so the next tick moves on to the following device.
     * Completions for stale transactions are ignored.
     */
    public final void serviceSearchCompleted(int transId, int respCode)
    {
        if(resolveSearchIndex(transId) == -1)
            return;
        else
            searchComplete = true;
    }

    /**
     * Starts a service search on one discovered device for the single game UUID, with the default
     * attribute set. If the stack refuses with BluetoothStateException, searchIndex and
     * searchComplete stay as they were, so the next searchNextDevice call retries the same device.
     */
    private void searchDevice(int index)
    {
        try
        {
            UUID uuids[] = new UUID[NUM_SERVICES];
            uuids[0] = new UUID(serviceUuid, false);
            searchId = localDevice.getDiscoveryAgent().searchServices(null, uuids, discoveredDevices[index], this);
            searchComplete = false;
            searchIndex = index;
            return;
        }
        catch(BluetoothStateException e)
        {
            return;
        }
        catch(Exception e)
        {
            reportError();
        }
    }

    /**
     * Maps a callback's transaction ID to the index of the device under search, or to -1 when the
     * ID belongs to no current search.
     */
    private int resolveSearchIndex(int transId)
    {
        if(transId == searchId)
            return searchIndex;
        else
            return -1;
    }

    // Both sides send the hash of the game version; a different hash refuses the link
    private void sendHello()
    {
        try
        {
            // Message 0 is five bytes: the type byte and the 32-bit hash.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(receiveBuffer.length);
            (new DataOutputStream(buffer)).writeByte(MSG_HELLO);
            (new DataOutputStream(buffer)).writeInt(GameCore.gameVersion.hashCode());
            try
            {
                // Sent straight on the connection rather than through sendBuffer, since the flush
                // loop in run starts only after the handshake succeeds.
                connection.send(buffer.toByteArray());
            }
            catch(Exception e)
            {
                // A failed send closes the link through reset without setting an error.
                reset();
            }
        }
        catch(Exception e)
        {
            reportError();
        }
    }

    /**
     * Message 5 carries the type byte and the three sync integers from GameCore, 13 bytes in all,
     * which handleMessage case 5 reads back in the same order.
     */
    public final void sendSync()
    {
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(receiveBuffer.length);
            (new DataOutputStream(buffer)).writeByte(MSG_SYNC);
            (new DataOutputStream(buffer)).writeInt(GameCore.syncSeed);
            (new DataOutputStream(buffer)).writeInt(GameCore.syncTick);
            (new DataOutputStream(buffer)).writeInt(GameCore.syncOptions);
            writeBuffer(buffer.toByteArray());
            GameCore.setScreen(16);
        }
        catch(Exception e)
        {
            reportError();
        }
    }

    /**
     * Message 6 is the type byte plus one padding byte. The receiver discards the padding and sets
     * GameCore.queryReceived.
     */
    public final void sendStatusQuery()
    {
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(receiveBuffer.length);
            (new DataOutputStream(buffer)).writeByte(MSG_QUERY);
            (new DataOutputStream(buffer)).writeByte(0);
            writeBuffer(buffer.toByteArray());
        }
        catch(Exception e)
        {
            reportError();
        }
    }

    /**
     * Message 7 is 26 bytes: type, player, tick (4), action, sourceId (2), valueX (4), valueY (4),
     * flags, extra (2), targetId (2), and cursor x and y (2 each). handleMessage case 7 reads them
     * in exactly this order. writeByte keeps only the low 8 bits and writeShort the low 16, so a
     * sourceId of 70000 arrives as 4464.
     */
    public final void sendGameState(int player, int action, int sourceId, int valueX, int valueY, int flags, int extra, int targetId)
    {
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(receiveBuffer.length);
            (new DataOutputStream(buffer)).writeByte(MSG_GAMESTATE);
            (new DataOutputStream(buffer)).writeByte(player);
            (new DataOutputStream(buffer)).writeInt(GameCore.syncTick);
            (new DataOutputStream(buffer)).writeByte(action);
            (new DataOutputStream(buffer)).writeShort(sourceId);
            (new DataOutputStream(buffer)).writeInt(valueX);
            (new DataOutputStream(buffer)).writeInt(valueY);
            (new DataOutputStream(buffer)).writeByte(flags);
            (new DataOutputStream(buffer)).writeShort(extra);
            (new DataOutputStream(buffer)).writeShort(targetId);
            (new DataOutputStream(buffer)).writeShort(GameCore.cursor.x);
            (new DataOutputStream(buffer)).writeShort(GameCore.cursor.y);
            writeBuffer(buffer.toByteArray());
        }
        catch(Exception e)
        {
            reportError();
        }
    }

    /**
     * Runs only during an inquiry with at least one match and no search in progress. With three
     * devices, searchIndex goes -1, 0, 1, 2 over successive calls. Once the search at index 2
     * (discoveredCount - 1) completes, discovery stops and the names are refreshed.
     */
    private void searchNextDevice()
    {
        if(inquiring && discoveredCount > 0 && searchComplete)
            if(searchIndex < discoveredCount - 1)
            {
                searchDevice(searchIndex + 1);
            } else
            {
                stopDiscovery();
                updateDeviceNames();
            }
    }

    /**
     * Returns false when no connection object exists. Otherwise it reads at most one packet per
     * call and returns whether the stack had one ready.
     */
    private boolean receiveData()
    {
        if(!isConnected())
            return false;
        boolean ready = false;
        try
        {
            ready = connection.ready();
            if(ready)
            {
                // Any arriving data clears a pending link-lost error (type 2) and the remoteActive
                // flag that setError raised with it.
                if(errorPending && errorType == 2)
                {
                    errorPending = false;
                    remoteActive = false;
                }
                int length = connection.receive(receiveBuffer);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(receiveBuffer, 0, length));
                // One packet can hold several messages back to back, because run sends everything
                // queued in sendBuffer at once, so messages are decoded until the bytes run out.
                while(in.available() > 0) 
                {
                    byte type = in.readByte();
                    handleMessage(type, in);
                }
            }
        }
        catch(Exception e)
        {
            // A receive or decode failure becomes an error only after the handshake has succeeded,
            // and only outside the gameplay screen.
            if(connected && GameCore.screenId != PANZERSCID_GAMEPLAY)
                reportError();
        }
        return ready;
    }

    /**
     * Decodes one message whose type byte has already been read. Each case must consume exactly
     * the bytes the sender wrote, or the messages that follow in the same packet are misread.
     */
    private void handleMessage(byte type, DataInputStream in)
    {
        try
        {
            switch(type)
            {
            case 0: // '\0'
                // The peer's hello hash, which run's wait loop compares with the local one.
                handshakeCode = in.readInt();
                break;

            case 1: // '\001'
                // Ping: the padding byte is skipped and a type 2 reply is queued.
                in.readByte();
                sendPair((byte)2, (byte)0);
                break;

            case 2: // '\002'
                in.readByte();
                // Reply to our ping. Clearing readySent stops tick from declaring the link lost at
                // the next 32-frame check.
                readySent = false;
                break;

            case 3: // '\003'
                in.readByte();
                GameCore.turnTimeLeft = PANZERTIME_MSTENTH;
                break;

            case 8: // '\b'
                in.readByte();
                GameCore.statusReceived = true;
                break;

            case 4: // '\004'
                // A non-zero byte marks the peer active. When the peer goes inactive during the
                // gameplay layout, the sync message is resent in two cases: the peer is ready and
                // this side is on a screen other than 12, or this side is hosting on screen 12.
                remoteActive = in.readByte() != 0;
                if(!remoteActive && GameCore.layoutId == LAYOUTID_GAMEPLAY && (GameCore.peerReady && GameCore.screenId != 12 || GameCore.screenId == 12 && hosting))
                    sendSync();
                return;

            case 5: // '\005'
                GameCore.syncSeed = in.readInt();
                GameCore.syncTick = in.readInt();
                GameCore.syncOptions = in.readInt();
                GameCore.syncReceived = true;
                break;

            case 6: // '\006'
                in.readByte();
                GameCore.queryReceived = true;
                break;

            case 7: // '\007'
                byte player = in.readByte();
                int tick = in.readInt();
                byte action = in.readByte();
                short sourceId = in.readShort();
                int valueX = in.readInt();
                int valueY = in.readInt();
                byte flags = in.readByte();
                short extra = in.readShort();
                short targetId = in.readShort();
                short cursorX = in.readShort();
                short cursorY = in.readShort();
                // All fields are read before the player check, so a rejected message still
                // consumes its bytes.
                if(player < 0 || player >= GameCore.playerTicks.length)
                    break;
                GameCore.actingPlayer = player;
                GameCore.playerTicks[player] = tick;
                // -2 stands for no object
                if(sourceId == -2)
                    GameCore.applyPeerAction(action, null, valueX, valueY, flags, extra);
                else
                    GameCore.applyPeerAction(action, GameCore.findObject(sourceId), valueX, valueY, flags, extra);
                // A target ID of -2 clears the peer's target.
                if(targetId != -2)
                    GameCore.peerTarget = GameCore.findObject(targetId);
                else
                    GameCore.peerTarget = null;
                GameCore.setPeerCursor(cursorX, cursorY);
                break;

            case 9: // '\t'
                in.readByte();
                GameCore.gameOver = true;
                // Game over from the peer sets error 3 without resetting the link, but only on
                // screen 12, or on screen 4 while remoteActive. Elsewhere only GameCore.gameOver
                // changes.
                if(GameCore.screenId == 12 || GameCore.screenId == 4 && remoteActive)
                {
                    setError(3, false);
                    break;
                }
                return;

            case 10: // '\n'
                in.readByte();
                GameCore.peerReady = true;
                break;

            default:
                return;
            }
        }
        catch(Exception e)
        {
            reportError();
        }
    }

    /**
     * Builds a two-byte message of a type and one value. It is used for the ping (1), its reply
     * (2) and any other one-value message.
     */
    public final void sendPair(byte type, byte value)
    {
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(PAIR_MSG_LEN);
            (new DataOutputStream(buffer)).writeByte(type);
            (new DataOutputStream(buffer)).writeByte(value);
            writeBuffer(buffer.toByteArray());
        }
        catch(Exception e)
        {
            reportError();
        }
    }

    public final void startHosting()
    {
        try
        {
            // Clears any stale error first, since setError keeps an already pending error of type
            // 1 or 3 and tick would otherwise act on the old one.
            errorPending = false;
            // reset runs first because it makes the device non-discoverable, which would otherwise
            // undo the GIAC discoverable mode set next.
            reset();
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);
            hosting = true;
            // The worker takes the hosting branch of run and blocks in acceptAndOpen until a peer
            // connects.
            workerThread = new Thread(this);
            workerThread.start();
        }
        catch(Exception e)
        {
            reportError();
        }
    }

    public final void startInquiry2()
    {
        try
        {
            errorPending = false;
            reset();
            // inquiring is set after reset, because reset's stopDiscovery would clear it.
            inquiring = true;
            searchComplete = false;
            // The searching side hides itself. Inquiry results arrive through this object's
            // DiscoveryListener callbacks.
            localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
            localDevice.getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, this);
            // With no services yet and inquiring set, slot 0 of the name list shows the searching
            // text.
            updateDeviceNames();
        }
        catch(Exception e)
        {
            reportError();
        }
    }

    /**
     * index must be below serviceCount. The URL from the first stored record requests no
     * authentication or encryption and does not require the master role.
     */
    public final void connectToService(int index)
    {
        connectTo(serviceRecords[index][0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
    }

    public final void connectTo(String url)
    {
        try
        {
            // Discovery stops before connecting. remoteUrl must be set before the thread starts,
            // because the worker's client branch reads it.
            stopDiscovery();
            remoteUrl = url;
            hosting = false;
            GameCore.connecting = true;
            workerThread = new Thread(this);
            workerThread.start();
            GameCore.connectStartTime = System.currentTimeMillis();
        }
        catch(Exception e) { }
    }

    /**
     * Acts only during an inquiry. searchId is cleared before cancelServiceSearch so that
     * resolveSearchIndex rejects any callback for the cancelled transaction.
     */
    private void stopDiscovery()
    {
        if(inquiring)
        {
            inquiring = false;
            searchComplete = false;
            localDevice.getDiscoveryAgent().cancelInquiry(this);
            searchIndex = -1;
            int pendingSearch = searchId;
            if(pendingSearch != -1)
            {
                searchId = -1;
                localDevice.getDiscoveryAgent().cancelServiceSearch(pendingSearch);
            }
        }
    }

    /**
     * True as soon as a connection object exists, even before or without a successful handshake.
     * The connected flag records the handshake result.
     */
    public final boolean isConnected()
    {
        if(connection != null)
            return true;
        else
            return false;
    }

    /**
     * Closes the connection and notifier, hides the device and clears the search, service and link
     * flags. Setting connected to false ends run's flush loop. hosting, errorPending, errorType
     * and handshakeCode are left unchanged.
     */
    public final void reset()
    {
        try
        {
            stopDiscovery();
            if(isConnected())
            {
                connection.close();
                connection = null;
            }
            if(notifier != null)
            {
                notifier.close();
                notifier = null;
            }
            localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
            discoveredCount = 0;
            serviceCount = 0;
            readySent = false;
            remoteActive = false;
            connected = false;
            flushing = false;
            sendBuffer.reset();
            if(workerThread != null)
                workerThread.interrupt();
        }
        catch(Exception e) { }
    }

    /**
     * Raises generic error type 1, which also resets the link.
     */
    public final void reportError()
    {
        setError(1, true);
    }

    /**
     * Type 2, set by tick when a ping goes unanswered, keeps the link open, sets the turn timer to
     * 180000 and marks the peer active, which stops further pings. A new error replaces the
     * pending one only if none is pending or the pending one is type 2. So a pending 2 followed by
     * a 1 gives 1, but a pending 1 followed by a 2 keeps 1.
     */
    public final void setError(int type, boolean resetLink)
    {
        if(resetLink)
            reset();
        if(type == 2)
        {
            GameCore.turnTimeLeft = PANZER_BTLOST;
            remoteActive = true;
        }
        if(!errorPending || errorType == 2)
        {
            errorPending = true;
            errorType = type;
        }
    }

    /**
     * Fills the four menu slots. The first serviceCount slots get the devices' uppercased friendly
     * names. The next slot gets the searching text while inquiring, or the failure text when the
     * inquiry is over with no service found. For example, one service found while inquiring puts
     * the name in slot 0 and the searching text in slot 1. Later slots, and any slot whose name
     * lookup fails, keep their earlier contents.
     */
    private void updateDeviceNames()
    {
        for(short slot = 0; slot < MAX_SERVICES; slot++)
        {
            int textId = -1;
            if(slot < serviceCount)
                try
                {
                    deviceNames[slot] = serviceDevices[slot].getFriendlyName(false);
                    deviceNames[slot] = deviceNames[slot].toUpperCase();
                }
                catch(Exception e) { }
            else
            if(slot == serviceCount)
                if(inquiring)
                    textId = TEXTID_BTSEARCH;
                else
                if(serviceCount == 0)
                    textId = TEXTID_BTFATAL;
            if(textId != -1)
                deviceNames[slot] = new String(GameCore.getText(textId));
        }

        GameCore.menuChanged = true;
    }

    /**
     * Does nothing on the exit screen. Unless the game is over, it receives and pings while the
     * link exists, or advances the service search while inquiring. Then any pending error other
     * than type 2 takes the game out.
     */
    public final void tick()
    {
        if(GameCore.screenId == PANZERSCID_GENEXIT)
            return;
        if(!GameCore.gameOver)
            if(isConnected())
            {
                receiveData();
                // Every 32 frames the peer is pinged; no answer since the last ping means the link is lost
                if((GameCore.frameCounter & 0x1f) == 0 && !errorPending && !remoteActive && GameCore.screenId == PANZERSCID_GAMEPLAY && GameCore.gameStarted && !GameCore.isPaused)
                    if(readySent)
                        setError(2, false);
                    else
                    {
                        // Sends the ping and records it. If readySent is still set at the next
                        // 32-frame check, the link is marked lost (type 2) without being closed.
                        sendPair(((byte) (1)), (byte)0);
                        readySent = true;
                    }
            } else
            if(inquiring)
                searchNextDevice();
        // First shows the exit screen with screen 12 queued next. Once on screen 12, it unloads
        // the game and loads the menu again.
        if(errorPending && errorType != 2)
            if(GameCore.screenId != PANZERSCID_MENUSPRITELOAD)
            {
                GameCore.setScreen(PANZERSCID_GENEXIT);
                GameCore.nextScreenId = PANZERSCID_MENUSPRITELOAD;
            } else
            {
                GameCore.unloadGame();
                GameCore.setScreen(PANZERSCID_MENUSPRITELOAD);
                GameCore.loadMenu();
            }
    }

    /**
     * Spins while the worker is flushing, then appends under the sendBuffer lock that the worker
     * also takes to copy and empty the buffer. Messages queue up until the worker's next pass, so
     * several may leave in one packet.
     */
    private void writeBuffer(byte data[])
    {
        for(; flushing; Thread.yield()) { }
        synchronized(sendBuffer)
        {
            sendBuffer.write(data, 0, data.length);
        }
    }

    /**
     * handshakeCode ends as 0 on a matching hello, -2 on a hash mismatch, and -3 when no hello
     * arrived within the timeout or the connection failed. receiveData stores the peer's hello on
     * the thread that calls tick, so this thread only polls the field.
     */
    public final void run()
    {
        handshakeCode = -1;
        if(hosting)
            try
            {
                // The notifier stays open across attempts unless reset has closed it.
                if(notifier == null)
                    notifier = (L2CAPConnectionNotifier)Connector.open(connectionUrl);
                connection = notifier.acceptAndOpen();
                if(isConnected())
                {
                    sendHello();
                    long start = System.currentTimeMillis();
                    do
                    {
                        if(System.currentTimeMillis() - start >= HANDSHAKE_TIMEOUT_MS)
                            break;
                        if(handshakeCode != -1)
                        {
                            if(handshakeCode != GameCore.gameVersion.hashCode())
                                handshakeCode = -2;
                            else
                            {
                                // On success the host hides from discovery, and connected lets the
                                // flush loop below run.
                                localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
                                connected = true;
                                handshakeCode = 0;
                            }
                            break;
                        }
                        Thread.yield();
                    } while(true);
                }
            }
            catch(Exception e) { }
        else
            try
            {
                connection = (L2CAPConnection)Connector.open(remoteUrl);
                if(isConnected())
                {
                    sendHello();
                    long start = System.currentTimeMillis();
                    do
                    {
                        if(System.currentTimeMillis() - start >= HANDSHAKE_TIMEOUT_MS)
                            break;
                        if(handshakeCode != -1)
                        {
                            if(handshakeCode != GameCore.gameVersion.hashCode())
                                handshakeCode = -2;
                            else
                            {
                                connected = true;
                                // The client names the peer by the URL it connected to.
                                peerName = remoteUrl;
                                GameCore.onClientConnected();
                                handshakeCode = 0;
                            }
                            break;
                        }
                        Thread.yield();
                    } while(true);
                }
            }
            catch(Exception e) { }
        if(handshakeCode == -1)
            handshakeCode = -3;
        // Any failure waits one second, then reset closes whatever was opened.
        if(handshakeCode < 0)
        {
            try
            {
                Thread.sleep(1000L);
            }
            catch(Exception e) { }
            reset();
        }
        // connecting is cleared for every outcome.
        GameCore.connecting = false;
        do
        {
            // Ends once connected is false. reset sets it false, including through reportError
            // after a failed send.
            if(!connected)
                break;
            try
            {
                if(sendBuffer.size() > 0)
                {
                    // flushing is raised before copying, so writeBuffer callers wait. The copy and
                    // clear happen together under the lock, so a message appended between them is
                    // not lost.
                    flushing = true;
                    if(isConnected())
                    {
                        byte data[];
                        synchronized(sendBuffer)
                        {
                            data = sendBuffer.toByteArray();
                            sendBuffer.reset();
                        }
                        connection.send(data);
                    }
                } else
                {
                    Thread.yield();
                }
                flushing = false;
            }
            catch(Exception e)
            {
                reportError();
            }
        } while(true);
    }

    public final boolean isInquiring()
    {
        return inquiring;
    }

    public final boolean isHosting()
    {
        return hosting;
    }

    public final void setErrorPending(boolean pending)
    {
        errorPending = pending;
    }

    public final boolean isErrorPending()
    {
        return errorPending;
    }

    public final int getErrorType()
    {
        return errorType;
    }

    public final void setRemoteActive(boolean active)
    {
        remoteActive = active;
    }

    public final boolean isRemoteActive()
    {
        return remoteActive;
    }

    public final void setPeerName(String name)
    {
        peerName = name;
    }

    public final String getPeerName()
    {
        return peerName;
    }

    public final int getServiceCount()
    {
        return serviceCount;
    }

    private void incrementServiceCount()
    {
        serviceCount++;
    }

    public final String[] getDeviceNames()
    {
        return deviceNames;
    }

    public final String getLocalName()
    {
        return localDevice.getFriendlyName().toUpperCase();
    }

    /**
     * Handshake codes: -1 while waiting for the peer's hello, 0 for a match, -2 for a version hash
     * mismatch, and -3 for no hello or no connection.
     */
    public final void setHandshakeCode(int code)
    {
        handshakeCode = code;
    }

    public final int getHandshakeCode()
    {
        return handshakeCode;
    }

    /**
     * Turn timer value set when message 3 arrives.
     */
    private static final int PANZERTIME_MSTENTH = 20000;
    /**
     * Turn timer value set on a link-lost error.
     */
    private static final int PANZER_BTLOST = 180000;
    private static final int PAIR_MSG_LEN = 2;
    private static final int NUM_SERVICES = 1;
    private static final byte MSG_QUERY = 6;
    /**
     * Non-null means a transport connection exists, and isConnected tests only this.
     */
    public L2CAPConnection connection;
    public L2CAPConnectionNotifier notifier;
    public byte receiveBuffer[];
    public LocalDevice localDevice;
    public DeviceClass localDeviceClass;
    /**
     * Matching devices from the inquiry, filled from index 0 up to discoveredCount.
     */
    public RemoteDevice discoveredDevices[];
    /**
     * Parallel with serviceRecords: slot i holds the device and the records of the i-th accepted
     * service, up to serviceCount.
     */
    public RemoteDevice serviceDevices[];
    public ServiceRecord serviceRecords[][];
    /**
     * Index in discoveredDevices of the device being searched, or -1 before the first search.
     */
    public int searchIndex;
    public int searchId;
    public int discoveredCount;
    public int serviceCount;
    public String deviceNames[];
    public String serviceUuid;
    public String gameName;
    public String connectionUrl;
    public boolean inquiring;
    /**
     * True when no service search is running and the next device may be searched.
     */
    public boolean searchComplete;
    /**
     * True while a ping awaits its reply.
     */
    public boolean readySent;
    public boolean errorPending;
    /**
     * 1 means a generic failure, 2 an unanswered ping, and 3 a game over announced by the peer.
     */
    public int errorType;
    /**
     * While true, tick sends no pings.
     */
    public boolean remoteActive;
    public boolean hosting;
    public String remoteUrl;
    public String peerName;
    public Thread workerThread;
    /**
     * Set only after a matching hello, and keeps run's flush loop alive.
     */
    public boolean connected;
    /**
     * True while the worker copies and sends sendBuffer, and writeBuffer waits on it.
     */
    public boolean flushing;
    public ByteArrayOutputStream sendBuffer;
    public int handshakeCode;
    private static final byte MSG_HELLO = 0;
    private static final byte MSG_SYNC = 5;
    private static final byte MSG_GAMESTATE = 7;
    private static final short TEXTID_BTFATAL = 281;
    private static final short TEXTID_BTSEARCH = 280;
    private static final short PANZERSCID_GAMEPLAY = 4;
    private static final short PANZERSCID_GENEXIT = 11;
    private static final short PANZERSCID_MENUSPRITELOAD = 12;
    private static final byte LAYOUTID_GAMEPLAY = 54;
    private static final int ATTR_SERVICE_CLASS_ID_LIST = 0x0001;
    private static final String TOKEN_AUTHENTICATE = ";authenticate=false";
    private static final String TOKEN_AUTHORIZE = ";authorize=false";
    private static final String TOKEN_ENCRYPT = ";encrypt=false";
    /**
     * Cap on discovered devices and service slots, although deviceNames has only MAX_SERVICES
     * slots.
     */
    private static final int MAX_DEVICES = 32;
    private static final int MAX_SERVICES = 4;
    private static final int HANDSHAKE_TIMEOUT_MS = 1600;
}
