/*
 * Turns an API user-info entity into a UserAccount. toAccount takes the id and served-user value
 * from the command's user and the service list from mapServices. mapServices translates each
 * service command string into a UserService.ServiceType. Services with unrecognised command
 * strings are skipped rather than failing, and a missing number becomes an empty string. Both
 * methods check that the entity's command is non-null.
 */
package app.rtu.mapper;

import java.util.ArrayList;
import java.util.List;

import runtime.Checks;

import ru.bralelix.rtuclient.core.api.entity.RtuUserInfoApiEntity;

import app.model.UserAccount;
import app.model.UserService;

public final class AccountMapper {

    /**
     * Returns a new list in the order the services appear in the source; entries matched by no
     * case are left out, so the result may be shorter than the input or empty.
     */
    private List mapServices(RtuUserInfoApiEntity src) {
        ArrayList result = new ArrayList();
        RtuUserInfoApiEntity.Command command = src.getCommand();
        // mapServices reads and checks the command itself rather than receiving it from toAccount.
        Checks.checkNotNull(command);
        for (RtuUserInfoApiEntity.Command.User.Service service : command.getUser().getServices()) {
            UserService.ServiceType type;
            // Matching is exact and case-sensitive on the whole string: "Forward" maps, but
            // "forward" or "Forward " reaches default. A null command string makes a string switch
            // throw NullPointerException.
            switch (service.getCommand()) {
                case "VotePhone": {
                    type = UserService.ServiceType.VOTE_PHONE;
                    break;
                }
                case "CallWaiting": {
                    type = UserService.ServiceType.CALL_WAITING;
                    break;
                }
                case "Redial": {
                    type = UserService.ServiceType.REDIAL;
                    break;
                }
                case "Conference": {
                    type = UserService.ServiceType.CONFERENCE;
                    break;
                }
                case "VoiceMailBoxAccess": {
                    type = UserService.ServiceType.VOICE_MAIL_BOX_ACCESS;
                    break;
                }
                case "SavePrompt": {
                    type = UserService.ServiceType.SAVE_PROMPT;
                    break;
                }
                case "QueryFwd": {
                    type = UserService.ServiceType.QUERY_FWD;
                    break;
                }
                case "MptyConference": {
                    type = UserService.ServiceType.MPTY_CONFERENCE;
                    break;
                }
                case "WebToFax": {
                    type = UserService.ServiceType.WEB_TO_FAX;
                    break;
                }
                case "SubscriberAutoDialCallBack": {
                    type = UserService.ServiceType.SUBSCRIBER_AUTO_DIAL_CALLBACK;
                    break;
                }
                case "VoiceMailForwarding": {
                    type = UserService.ServiceType.VOICE_MAIL_FORWARDING;
                    break;
                }
                case "IVR": {
                    type = UserService.ServiceType.IVR;
                    break;
                }
                case "CLIP": {
                    type = UserService.ServiceType.CLIP;
                    break;
                }
                case "CLIR": {
                    type = UserService.ServiceType.CLIR;
                    break;
                }
                case "Hold": {
                    type = UserService.ServiceType.HOLD;
                    break;
                }
                case "SpeedDial": {
                    type = UserService.ServiceType.SPEED_DIAL;
                    break;
                }
                case "FollowMe": {
                    type = UserService.ServiceType.FOLLOW_ME;
                    break;
                }
                case "WebCallbackOrder": {
                    type = UserService.ServiceType.WEB_CALLBACK_ORDER;
                    break;
                }
                case "SubscriberPickUp": {
                    type = UserService.ServiceType.SUBSCRIBER_PICKUP;
                    break;
                }
                case "DoNotDisturb": {
                    type = UserService.ServiceType.DO_NOT_DISTURB;
                    break;
                }
                case "InstantMessaging": {
                    type = UserService.ServiceType.INSTANT_MESSAGING;
                    break;
                }
                // The key includes the space; "ChatRoom API" must arrive exactly so to map.
                case "ChatRoom API": {
                    type = UserService.ServiceType.CHAT_ROOM_API;
                    break;
                }
                // "Forward" becomes CALL_FORWARD, the type that RtuAccount.hasCallForward tests
                // for.
                case "Forward": {
                    type = UserService.ServiceType.CALL_FORWARD;
                    break;
                }
                case "Transfer": {
                    type = UserService.ServiceType.TRANSFER;
                    break;
                }
                case "MultiTerminal": {
                    type = UserService.ServiceType.MULTI_TERMINAL;
                    break;
                }
                case "QueryServiceList": {
                    type = UserService.ServiceType.QUERY_SERVICE_LIST;
                    break;
                }
                case "QuerySpeedDial": {
                    type = UserService.ServiceType.QUERY_SPEED_DIAL;
                    break;
                }
                case "QueryAlarm": {
                    type = UserService.ServiceType.QUERY_ALARM;
                    break;
                }
                // continue moves on to the next service, so no UserService is created for an
                // unknown command.
                default: {
                    continue;
                }
            }
            // Null numbers become "" so every UserService built here has a non-null number.
            String number = service.getNumber();
            result.add(
                    new UserService(
                            type,
                            number == null ? "" : number
                    )
            );
        }
        return result;
    }

    /**
     * Example: a user with services Forward numbered "200" and an unknown "Foo" yields a
     * UserAccount whose list holds one CALL_FORWARD service with number "200". The user from
     * getUser() is used without a null check.
     */
    public final UserAccount toAccount(RtuUserInfoApiEntity rtuUserInfoApiEntity) {
        Checks.checkNotNullParameter(rtuUserInfoApiEntity, "entity");
        RtuUserInfoApiEntity.Command command = rtuUserInfoApiEntity.getCommand();
        Checks.checkNotNull(command);
        RtuUserInfoApiEntity.Command.User user = command.getUser();
        return new UserAccount(user.getId(), user.getPServedUser(), mapServices(rtuUserInfoApiEntity));
    }

}
