/*
 * Defines the RPC service that issues, checks and revokes device authentication tokens over Thrift
 * protocols. Client turns each Iface call into an _args struct, sends it through CallStruct.call
 * with a new sequence id and unwraps the matching _result struct. Processor reads the method name
 * of an incoming message, decodes the arguments, calls the Iface implementation and writes either
 * a reply or an error. getToken and getTokenForInternalRoute share one argument struct and one
 * result struct, and only the message name tells them apart.
 */
package com.amazon.whisperlink.service;

import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TTransportException;

public class AuthDaemonInternal {

  public static interface Iface {

    /**
     * The Client sends devInfo and manualApproval only when devInfo is non-null, so a call with a
     * null devInfo reaches the service with manualApproval false.
     */
    public AuthToken getToken(Description servInfo, Device devInfo, boolean manualApproval) throws TException;

    public AuthToken getTokenForInternalRoute(Description servInfo) throws TException;

    /**
     * @param sid the service called on this device
     * @param uuid the calling device
     * @param requiredLevel the level the caller asks to be checked
     */
    public AuthResult checkToken(AuthToken token, String sid, String uuid, int requiredLevel) throws TException;

    /**
     * @param uuid the device whose record is dropped
     */
    public boolean revokeToken(String uuid) throws TException;

    /**
     * On the wire the keys are strings and the values 32-bit ints; a null map makes the client
     * call fail with MISSING_RESULT.
     */
    public Map<String,Integer> getCurrentAuths() throws TException;

  }

  public static class Client implements TServiceClient, Iface {
    public static class Factory implements TServiceClientFactory<Client> {
      public Factory() {}
      public Client getClient(TProtocol prot) {
        // The same protocol is used for both reading and writing.
        return new Client(prot, prot);
      }
      public Client getClient(TProtocol iprot, TProtocol oprot) {
        return new Client(iprot, oprot);
      }
    }

    public Client(TProtocol iprot, TProtocol oprot)
    {
      iprot_ = iprot;
      oprot_ = oprot;
    }

    protected TProtocol iprot_;
    protected TProtocol oprot_;

    /**
     * Incremented before each call, so the first call uses sequence id 1; the reply must carry the
     * same id.
     */
    protected int seqid_;

    public TProtocol getInputProtocol()
    {
      return this.iprot_;
    }

    public TProtocol getOutputProtocol()
    {
      return this.oprot_;
    }

    public AuthToken getToken(Description servInfo, Device devInfo, boolean manualApproval) throws TException
    {
      getToken_args args = new getToken_args();
      args.servInfo = servInfo;
      args.devInfo = devInfo;
      args.manualApproval = manualApproval;
      return CallStruct.success(call("getToken", args, new getToken_result()).success, "getToken");
    }

    public AuthToken getTokenForInternalRoute(Description servInfo) throws TException
    {
      // Only servInfo is set, so devInfo stays null and getToken_args.writeFields puts only field
      // 1 on the wire.
      getToken_args args = new getToken_args();
      args.servInfo = servInfo;
      return CallStruct.success(call("getTokenForInternalRoute", args, new getToken_result()).success,
          "getTokenForInternalRoute");
    }

    public AuthResult checkToken(AuthToken token, String sid, String uuid, int requiredLevel) throws TException
    {
      checkToken_args args = new checkToken_args();
      args.token = token;
      args.sid = sid;
      args.uuid = uuid;
      args.requiredLevel = requiredLevel;
      return CallStruct.success(call("checkToken", args, new checkToken_result()).success, "checkToken");
    }

    public boolean revokeToken(String uuid) throws TException
    {
      revokeToken_args args = new revokeToken_args();
      args.uuid = uuid;
      // The bool result is a primitive, so there is no MISSING_RESULT check; a reply without field
      // 0 yields false.
      return call("revokeToken", args, new CallStruct.BoolResult()).success;
    }

    public Map<String,Integer> getCurrentAuths() throws TException
    {
      // The method takes no arguments, so a bare CallStruct writes an empty struct.
      return CallStruct.success(call("getCurrentAuths", new CallStruct(), new getCurrentAuths_result()).success,
          "getCurrentAuths");
    }

    /**
     * Calls on one Client must not overlap: each call writes its request and then reads a reply on
     * the same pair of protocols, and all calls share seqid_.
     */
    private <R extends CallStruct> R call(String name, CallStruct args, R result) throws TException
    {
      CallStruct.call(iprot_, oprot_, ++seqid_, name, args, result);
      return result;
    }

  }
  public static class Processor<I extends Iface> implements TProcessor {
    private Iface iface_;

    public Processor(Iface iface)
    {
      iface_ = iface;
    }

    /**
     * Returns false only when the arguments could not be decoded, and an error reply is still
     * written in that case. Transport failures propagate without a reply. Any other TException
     * from the service is answered with INTERNAL_ERROR.
     */
    public boolean process(TProtocol iprot, TProtocol oprot) throws TException
    {
      TMessage msg = iprot.readMessageBegin();
      CallStruct result = null;
      TApplicationException x = null;
      boolean served = true;
      try {
        // Both token methods decode the same struct, and the message name picks which Iface method
        // runs; getTokenForInternalRoute receives servInfo only.
        if (msg.name.equals("getToken") || msg.name.equals("getTokenForInternalRoute")) {
          getToken_args args = CallStruct.readArgs(iprot, new getToken_args());
          getToken_result r = new getToken_result();
          r.success = msg.name.equals("getToken") ? iface_.getToken(args.servInfo, args.devInfo, args.manualApproval)
              : iface_.getTokenForInternalRoute(args.servInfo);
          result = r;
        } else if (msg.name.equals("checkToken")) {
          checkToken_args args = CallStruct.readArgs(iprot, new checkToken_args());
          checkToken_result r = new checkToken_result();
          r.success = iface_.checkToken(args.token, args.sid, args.uuid, args.requiredLevel);
          result = r;
        } else if (msg.name.equals("revokeToken")) {
          revokeToken_args args = CallStruct.readArgs(iprot, new revokeToken_args());
          CallStruct.BoolResult r = new CallStruct.BoolResult();
          r.success = iface_.revokeToken(args.uuid);
          result = r;
        } else if (msg.name.equals("getCurrentAuths")) {
          // The empty argument struct and the message end are still read, so the input stays
          // positioned for the next message.
          CallStruct.readArgs(iprot, new CallStruct());
          getCurrentAuths_result r = new getCurrentAuths_result();
          r.success = iface_.getCurrentAuths();
          result = r;
        } else {
          // The unknown call's arguments are skipped as one whole struct, and the message end is
          // consumed before the UNKNOWN_METHOD error is written.
          TProtocolUtil.skip(iprot, TType.STRUCT);
          iprot.readMessageEnd();
          x = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '"+msg.name+"'");
        }
      } catch (TProtocolException e) {
        // Decoding failed; the caller still gets a PROTOCOL_ERROR reply, and process returns
        // false.
        x = new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage());
        served = false;
      } catch (TTransportException e) {
        // TTransportException is a subclass of TException, so it must be caught first; this lets
        // transport failures reach the caller of process with no reply attempted.
        throw e;
      } catch (TException e) {
        // A refusal by the service, such as an AuthorizationException, is answered to the caller
        x = new TApplicationException(TApplicationException.INTERNAL_ERROR, e.getMessage());
      }
      // Each message handled without a transport failure gets exactly one reply: the error if one
      // was set, otherwise the result struct.
      if (x != null) {
        CallStruct.reply(oprot, msg, x);
      } else {
        CallStruct.reply(oprot, msg, result);
      }
      return served;
    }

  }

  /**
   * Also the arguments of getTokenForInternalRoute, which sends servInfo only.
   */
  public static final class getToken_args extends CallStruct {
    public Description servInfo;
    public Device devInfo;
    public boolean manualApproval;

    protected void readField(TProtocol iprot, TField field) throws TException
    {
      // Fields are matched on both id and type; an id that arrives with an unexpected type goes to
      // the base class, which skips it rather than misreading it.
      if (field.id == 1 && field.type == TType.STRUCT) {
        this.servInfo = read(iprot, new Description());
      } else if (field.id == 2 && field.type == TType.STRUCT) {
        this.devInfo = read(iprot, new Device());
      } else if (field.id == 3 && field.type == TType.BOOL) {
        this.manualApproval = iprot.readBool();
      } else {
        super.readField(iprot, field);
      }
    }

    protected void writeFields(TProtocol oprot) throws TException
    {
      writeStruct(oprot, "servInfo", 1, this.servInfo);
      // devInfo controls both field 2 and field 3, so manualApproval is sent only alongside a
      // device.
      if (this.devInfo != null) {
        writeStruct(oprot, "devInfo", 2, this.devInfo);
        oprot.writeFieldBegin(new TField("manualApproval", TType.BOOL, (short)3));
        oprot.writeBool(this.manualApproval);
        oprot.writeFieldEnd();
      }
    }
  }

  /**
   * Also the result of getTokenForInternalRoute.
   */
  public static final class getToken_result extends CallStruct {
    public AuthToken success;

    protected void readField(TProtocol iprot, TField field) throws TException
    {
      if (field.id == 0 && field.type == TType.STRUCT) {
        this.success = read(iprot, new AuthToken());
      } else {
        super.readField(iprot, field);
      }
    }

    protected void writeFields(TProtocol oprot) throws TException
    {
      // A null token leaves field 0 out, and the client's CallStruct.success then reports
      // MISSING_RESULT.
      writeStruct(oprot, "success", 0, this.success);
    }
  }

  public static final class checkToken_args extends CallStruct {
    public AuthToken token;
    public String sid;
    public String uuid;
    public int requiredLevel;

    protected void readField(TProtocol iprot, TField field) throws TException
    {
      if (field.id == 1 && field.type == TType.STRUCT) {
        this.token = read(iprot, new AuthToken());
      } else if (field.id == 2 && field.type == TType.STRING) {
        this.sid = iprot.readString();
      } else if (field.id == 3 && field.type == TType.STRING) {
        this.uuid = iprot.readString();
      } else if (field.id == 4 && field.type == TType.I32) {
        this.requiredLevel = iprot.readI32();
      } else {
        super.readField(iprot, field);
      }
    }

    protected void writeFields(TProtocol oprot) throws TException
    {
      // token, sid and uuid are left out when null, while requiredLevel is always written, so an
      // unset level arrives as 0.
      writeStruct(oprot, "token", 1, this.token);
      writeString(oprot, "sid", 2, this.sid);
      writeString(oprot, "uuid", 3, this.uuid);
      oprot.writeFieldBegin(new TField("requiredLevel", TType.I32, (short)4));
      oprot.writeI32(this.requiredLevel);
      oprot.writeFieldEnd();
    }
  }

  public static final class checkToken_result extends CallStruct {
    public AuthResult success;

    protected void readField(TProtocol iprot, TField field) throws TException
    {
      if (field.id == 0 && field.type == TType.STRUCT) {
        this.success = read(iprot, new AuthResult());
      } else {
        super.readField(iprot, field);
      }
    }

    protected void writeFields(TProtocol oprot) throws TException
    {
      writeStruct(oprot, "success", 0, this.success);
    }
  }

  public static final class revokeToken_args extends CallStruct {
    public String uuid;

    protected void readField(TProtocol iprot, TField field) throws TException
    {
      if (field.id == 1 && field.type == TType.STRING) {
        this.uuid = iprot.readString();
      } else {
        super.readField(iprot, field);
      }
    }

    protected void writeFields(TProtocol oprot) throws TException
    {
      writeString(oprot, "uuid", 1, this.uuid);
    }
  }

  public static final class getCurrentAuths_result extends CallStruct {
    public Map<String,Integer> success;

    protected void readField(TProtocol iprot, TField field) throws TException
    {
      if (field.id == 0 && field.type == TType.MAP) {
        TMap map = iprot.readMapBegin();
        // The capacity is twice the announced entry count, for example 8 for a 4-entry map, which
        // keeps the entries under the default 0.75 load threshold without rehashing.
        this.success = new HashMap<String,Integer>(2*map.size);
        for (int i = 0; i < map.size; ++i) {
          // Reads the key and then the value, the same order in which writeFields emits each
          // entry.
          String key = iprot.readString();
          this.success.put(key, iprot.readI32());
        }
        iprot.readMapEnd();
      } else {
        super.readField(iprot, field);
      }
    }

    protected void writeFields(TProtocol oprot) throws TException
    {
      // A null map writes no field at all rather than an empty map.
      if (this.success != null) {
        oprot.writeFieldBegin(new TField("success", TType.MAP, (short)0));
        oprot.writeMapBegin(new TMap(TType.STRING, TType.I32, this.success.size()));
        for (Map.Entry<String,Integer> entry : this.success.entrySet()) {
          oprot.writeString(entry.getKey());
          oprot.writeI32(entry.getValue());
        }
        oprot.writeMapEnd();
        oprot.writeFieldEnd();
      }
    }
  }

}
