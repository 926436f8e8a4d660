/**
 * Event backend for ProtocolClient messages.
 */
public final class ClientEvents {

    public static void endScores() {
        Engine.onScoresReceived();
    }

    public static void addScore(int rank, String name, long value) {
        if (Engine.clientState == 5) {
            String entry = rank + ". " + name;
            Engine.vOnlineProfiles.addElement(entry);
        }

        Engine.vOnlineProfiles.addElement(name);
        Engine.vOnlineProfiles.addElement("" + (int) value);
    }

    public static void addScoreData(long dataId) {
        if (Engine.clientState == 5) {
            Engine.vOnlineProfileDataIds.addElement("" + dataId);
        }
        Engine.vOnlineProfileDataIds.addElement("" + dataId);
    }

    public static void beginQa(byte type, String title, String body, short length) {
        Engine.billingQuestionBody = body;
        if (Engine.clientState == 0) {
            if (length != 0) {
                Engine.answerNames = new String[length];
                Engine.answerIds = new long[length];
            }
        } else if (type == 0) {
            if (Engine.pppGameType == 0) {
                Engine.clientPrevState = Engine.clientState;
                Engine.clientState = 2;
            }
        } else if (type == 1) {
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

    public static void endQa(byte sequence) {
        switch (Engine.clientState) {
            case 0:
                Engine.currentBundleSequence = sequence;
                Engine.clientState = 2;
                Engine.showQuestionMenu(0);
                break;
            case 1:
                return;
            case 2:
            case 4:
            case 6:
                Engine.currentBundleSequence = sequence;
                break;
        }
    }

    public static void addAnswer(long id, String name) {
        if (Engine.clientState != 0) return;
        Engine.addAnswer(name, id);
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

                    String scope = Engine.getJadProperty("Glu-Scope");
                    if (scope == null) {
                        scope = "DEFAULT";
                    }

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
                Engine.onHelloReceived();
                break;
        }
    }

    public static void onSessionStart(String serial) {
        if (!Engine.settings.onlineActivated) {
            Engine.settings.onlineActivated = true;
            Engine.settings.serial = serial;
            Engine.setClientMode(1);
        }
        updateState();
    }

    public static void onError(String title, String message) {
        Engine.setPhase(1);
    }

    public static void parseTerm(byte manager, byte action, byte type, String value) {
        if (manager == 1 && action == 1 && type == 4) {
            Integer.parseInt(value);
            Engine.pppGameType = 1;
        }
        if (manager == 2 && action == 2 && type == 4) {
            Integer.parseInt(value);
            Engine.pppGameType = 1;
        }
        if (manager == 1 && action == 2 && type == 4) {
            Integer.parseInt(value);
            Engine.pppGameType = 0;
        }
        if (manager == 2 && action == 2 && type == 1) {
            Long.parseLong(value);
            Engine.pppGameType = 2;
        }
        if (manager == 2 && action == 0 && type == 3) {
            Engine.pppGameType = 3;
        }
    }

    public static void setUploadRank(int rank) {
        Engine.uploadRank = rank;
        Engine.onUploadRanked();
    }

    public static void onOk(byte type) {
        if (Engine.clientPrevState == 4) {
            return;
        }
        if (type == 6) {
            Engine.goBack();
        }
    }

    public static void onData() {
        if (Engine.clientState == 1) {
            Engine.setClientMode(0);
            Engine.clientState = 3;
        }
    }

}
