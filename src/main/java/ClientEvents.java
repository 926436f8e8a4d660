/**
 * Event backend for ProtocolClient messages.
 */
public final class ClientEvents {

    public static void advance() {
        Engine.onScoresReceived();
    }

    public static void addLogEntry(int catalogId, String itemName, long tierCode) {
        if (Engine.clientState == 5) {
            String entry = catalogId + ". " + itemName;
            Engine.vOnlineProfiles.addElement(entry);
        }

        Engine.vOnlineProfiles.addElement(itemName);
        Engine.vOnlineProfiles.addElement("" + (int) tierCode);
    }

    public static void addAmount(long amount) {
        if (Engine.clientState == 5) {
            Engine.vOnlineProfileDataIds.addElement("" + amount);
        }
        Engine.vOnlineProfileDataIds.addElement("" + amount);
    }

    public static void initLists(byte listType, String label, String partner, short length) {
        Engine.billingQuestionBody = partner;
        if (Engine.clientState == 0) {
            if (length != 0) {
                Engine.answerNames = new String[length];
                Engine.answerIds = new long[length];
            }
        } else if (listType == 0) {
            if (Engine.pppGameType == 0) {
                Engine.clientPrevState = Engine.clientState;
                Engine.clientState = 2;
            }
        } else if (listType == 1) {
            Engine.clientPrevState = Engine.clientState;
            if (Engine.clientPrevState == 1) {

                try {
                    ProtocolClient.openBuffer();
                    ProtocolClient.sendCommand((byte) 61);
                    ProtocolClient.notifyWorker();
                } catch (Exception ignored) {
                }

            }
            Engine.clientState = 2;
        }

    }

    public static void setState(byte code) {
        switch (Engine.clientState) {
            case 0:
                Engine.currentBundleSequence = code;
                Engine.clientState = 2;
                Engine.showQuestionMenu(0);
                break;
            case 1:
                return;
            case 2:
            case 4:
            case 6:
                Engine.currentBundleSequence = code;
                break;
        }
    }

    public static void recordValue(long value, String label) {
        if (Engine.clientState != 0) return;
        Engine.addAnswer(label, value);
    }

    private static void updateState() {
        switch (Engine.clientState) {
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
                    String value = ProtocolClient.getProperty("billing");
                    if (value != null) {
                        if (value.equals("1")) {
                            ProtocolClient.sendOffer("PLAY");
                            ProtocolClient.notifyWorker();
                        } else {
                            Engine.gameAction = 100;
                        }
                    }
                } catch (Exception ignored) {
                }
                break;
            case 5:
                try {

                    Engine.vOnlineProfiles.removeAllElements();
                    Engine.vOnlineProfileDataIds.removeAllElements();

                    String zone = Engine.getJadProperty("Glu-Scope");
                    if (zone == null) {
                        zone = "DEFAULT";
                    }

                    ProtocolClient.sendScores(zone,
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
                Engine.onHelloReceived();
                break;
        }
    }

    public static void onSessionStart(String reason) {
        if (!Engine.settings.onlineActivated) {
            Engine.settings.onlineActivated = true;
            Engine.settings.serial = reason;
            Engine.setClientMode(1);
        }
        updateState();
    }

    public static void onError(String title, String message) {
        Engine.setPhase(1);
    }

    public static void parseVersion(byte itemType, byte action, byte context, String notes) {
        if (itemType == 1 && action == 1 && context == 4) {
            Integer.parseInt(notes);
            Engine.pppGameType = 1;
        }
        if (itemType == 2 && action == 2 && context == 4) {
            Integer.parseInt(notes);
            Engine.pppGameType = 1;
        }
        if (itemType == 1 && action == 2 && context == 4) {
            Integer.parseInt(notes);
            Engine.pppGameType = 0;
        }
        if (itemType == 2 && action == 2 && context == 1) {
            Long.parseLong(notes);
            Engine.pppGameType = 2;
        }
        if (itemType == 2 && action == 0 && context == 3) {
            Engine.pppGameType = 3;
        }
    }

    public static void setLevel(int level) {
        Engine.uploadRank = level;
        Engine.onUploadRanked();
    }

    public static void handleKey(byte value) {
        if (Engine.clientPrevState == 4) {
            if (value == 6) return;
            return;
        }
        if (value == 6) {
            Engine.goBack();
        }
    }

    public static void resumeGame() {
        if (Engine.clientState == 1) {
            Engine.setClientMode(0);
            Engine.clientState = 3;
        }
    }

}
