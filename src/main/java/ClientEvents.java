/**
 * Event backend for ProtocolClient messages.
 */
public final class ClientEvents {

    /**
     * Called by ProtocolClient once every row of a command-30 score reply has gone through
     * addScore and addScoreData, so the game steps only after the lists are filled.
     */
    public static void endScores() {
        Game.stepGame();
    }

    /**
     * The long value is cast to int before it becomes a string, so values outside the int range
     * wrap. Example in state 5: rank 3, name "p1", value 42 appends "3. p1", then "p1", then "42".
     */
    public static void addScore(int rank, String name, long value) {
        if (Game.state == 5) {
            String entry = rank + ". " + name;
            Game.logEntries.addElement(entry);
        }

        Game.logEntries.addElement(name);
        Game.logEntries.addElement("" + (int) value);
    }

    /**
     * The id is stored as its decimal string; in state 5 the same string is appended twice.
     */
    public static void addScoreData(long dataId) {
        if (Game.state == 5) {
            Game.amounts.addElement("" + dataId);
        }
        Game.amounts.addElement("" + dataId);
    }

    /**
     * ProtocolClient calls this for a command-43 reply before passing that reply's entries to
     * recordValue. In state 0 a nonzero length replaces names and values with fresh arrays of that
     * length, while a zero length keeps the old arrays.
     */
    public static void initLists(byte listType, String label, String partner, short length) {
        Game.label = partner;
        if (Game.state == 0) {
            if (length != 0) {
                Game.names = new String[length];
                Game.values = new long[length];
            }
        } else if (listType == 0) {
            // Only versionCode 0 switches to state 2 here; parseVersion sets 0 for item type 1,
            // action 2, context 4.
            if (Game.versionCode == 0) {
                Game.previousState = Game.state;
                Game.state = 2;
            }
        } else if (listType == 1) {
            // previousState is saved before state changes, so the check below and handleKey both
            // see the state as it was.
            Game.previousState = Game.state;
            if (Game.previousState == 1) {

                // openBuffer throws IOException when the client is not running; the catch drops
                // it, and state still becomes 2 below.
                try {
                    ProtocolClient.openBuffer();
                    ProtocolClient.sendCommand((byte) 61);
                    ProtocolClient.notifyWorker();
                } catch (Exception ignored) {
                }

            }
            Game.state = 2;
        }

    }

    /**
     * Runs after all entries of a command-43 reply, with code set to that reply's sequence byte.
     * State 0 also switches to screen 0, and state 1 leaves pendingCode untouched. States not
     * listed, such as 3, 5 and 7, change nothing.
     */
    public static void setState(byte code) {
        switch (Game.state) {
            case 0:
                Game.pendingCode = code;
                Game.state = 2;
                Game.setScreen(0);
                break;
            case 1:
                return;
            case 2:
            case 4:
            case 6:
                Game.pendingCode = code;
                break;
        }
    }

    /**
     * Entries are kept only in state 0, the state in which initLists sizes the arrays.
     */
    public static void recordValue(long value, String label) {
        if (Game.state != 0) return;
        Game.addRecord(label, value);
    }

    /**
     * Picks the request that follows a session start from the current state. Each network branch
     * swallows its exceptions, so a failed send leaves the state as it was.
     */
    private static void updateState() {
        switch (Game.state) {
            case 4:
                try {
                    ProtocolClient.commitUpload();
                    ProtocolClient.notifyWorker();
                } catch (Exception e) {
                }
                break;
            case 6:
                try {
                    ProtocolClient.notifyWorker();
                } catch (Exception ignored) {
                }
                break;
            case 7:
                try {
                    // The value comes from the resource parsed by loadConfig. "1" sends a PLAY
                    // query, any other value sets coins to 100, and a missing key does nothing.
                    String value = ProtocolClient.getProperty("billing");
                    if (value != null) {
                        if (value.equals("1")) {
                            ProtocolClient.sendQuery("PLAY");
                            ProtocolClient.notifyWorker();
                        } else {
                            Game.coins = 100;
                        }
                    }
                } catch (Exception ignored) {
                }
                break;
            case 5:
                try {

                    // The lists are emptied before the query so that the command-30 reply refills
                    // them through addScore and addScoreData.
                    Game.logEntries.removeAllElements();
                    Game.amounts.removeAllElements();

                    String scope = Game.readSetting("Glu-Scope");
                    if (scope == null) {
                        scope = "DEFAULT";
                    }

                    // Requests up to 10 rows starting at index 0, with order 1 and the descending
                    // flag set.
                    ProtocolClient.sendScores(scope,
                            "profile",
                            0, (short) 10,
                            (byte) 1,
                            true, 0, 0,
                            "", 0);
                    ProtocolClient.notifyWorker();
                } catch (Exception ignored) {

                }
                break;
            default:
                Game.startGame();
                break;
        }
    }

    /**
     * Called from the command-20 handshake reply. Only the first call records the reason and sets
     * mode 1, but every call runs updateState, so a re-handshake repeats the state's request.
     */
    public static void onSessionStart(String reason) {
        if (!Game.errorInfo.reported) {
            Game.errorInfo.reported = true;
            Game.errorInfo.reason = reason;
            Game.setMode(1);
        }
        updateState();
    }

    /**
     * Title and message are ignored; every error moves the game to phase 1.
     */
    public static void onError(String title, String message) {
        Game.setPhase(1);
    }

    /**
     * The five patterns are pairwise distinct, so at most one matches an entry. When notes is not
     * numeric, parseInt or parseLong throws NumberFormatException before versionCode changes.
     */
    public static void parseVersion(byte itemType, byte action, byte context, String notes) {
        if (itemType == 1 && action == 1 && context == 4) {
            Integer.parseInt(notes);
            Game.versionCode = 1;
        }
        if (itemType == 2 && action == 2 && context == 4) {
            Integer.parseInt(notes);
            Game.versionCode = 1;
        }
        if (itemType == 1 && action == 2 && context == 4) {
            Integer.parseInt(notes);
            Game.versionCode = 0;
        }
        if (itemType == 2 && action == 2 && context == 1) {
            Long.parseLong(notes);
            Game.versionCode = 2;
        }
        // This pattern never parses notes.
        if (itemType == 2 && action == 0 && context == 3) {
            Game.versionCode = 3;
        }
    }

    /**
     * The rank from a command-29 reply becomes the level before applyLevel runs.
     */
    public static void setUploadRank(int rank) {
        Game.level = rank;
        Game.applyLevel();
    }

    /**
     * While previousState is 4 every value is ignored; otherwise only 6 shows the result.
     */
    public static void handleKey(byte value) {
        if (Game.previousState == 4) {
            if (value == 6) return;
            return;
        }
        if (value == 6) {
            Game.showResult();
        }
    }

    /**
     * Triggered by a command-32 reply; only state 1 reacts, switching to mode 0 and state 3.
     */
    public static void onData() {
        if (Game.state == 1) {
            Game.setMode(0);
            Game.state = 3;
        }
    }

}
