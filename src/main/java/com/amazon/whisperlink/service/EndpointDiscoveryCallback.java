/*
 * Defines two notifications from discovery to a listener: servicesUpdate carries a filter and the
 * endpoints that match it, and refreshComplete carries the filter alone. Both use update_args,
 * which reads and writes field 1 through EndpointDiscovery's filter helpers and field 2 through
 * CallStruct's list helpers. Client sends each notification with the next sequence id and an empty
 * CallStruct as its result. Processor reads update_args for either name, calls the Iface and
 * replies with an empty CallStruct.
 */
package com.amazon.whisperlink.service;

import java.util.List;
import java.util.Map;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;

/**
 * The callback of EndpointDiscovery: the endpoints matching a filter, and the end of its timed
 * search.
 */
public class EndpointDiscoveryCallback {

  public static interface Iface {

    public void servicesUpdate(Map<String, String> filter, List<ServiceEndpointData> endpoints) throws TException;

    public void refreshComplete(Map<String, String> filter) throws TException;

  }

  public static class Client implements TServiceClient, Iface {
    public static class Factory implements TServiceClientFactory<Client> {
      public Factory() {}
      public Client getClient(TProtocol prot) {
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
     * Shared by both methods and incremented before each send, so the first notification carries
     * 1.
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

    public void servicesUpdate(Map<String, String> filter, List<ServiceEndpointData> endpoints) throws TException
    {
      // Neither method returns a value, so a bare CallStruct stands as the result.
      CallStruct.call(iprot_, oprot_, ++seqid_, "servicesUpdate", new update_args(filter, endpoints), new CallStruct());
    }

    public void refreshComplete(Map<String, String> filter) throws TException
    {
      // The endpoints are passed as null, so on the receiving side args.endpoints stays null
      // unless a field 2 arrives.
      CallStruct.call(iprot_, oprot_, ++seqid_, "refreshComplete", new update_args(filter, null), new CallStruct());
    }

  }
  public static class Processor<I extends Iface> implements TProcessor {
    private Iface iface_;

    public Processor(Iface iface)
    {
      iface_ = iface;
    }

    public boolean process(TProtocol iprot, TProtocol oprot) throws TException
    {
      TMessage msg = iprot.readMessageBegin();
      try {
        // The name is matched exactly; both known names share one argument struct and are then
        // told apart by this flag.
        boolean update = msg.name.equals("servicesUpdate");
        if (update || msg.name.equals("refreshComplete")) {
          update_args args = CallStruct.readArgs(iprot, new update_args());
          if (update) {
            iface_.servicesUpdate(args.filter, args.endpoints);
          } else {
            iface_.refreshComplete(args.filter);
          }
          // Both notifications get the same empty reply.
          CallStruct.reply(oprot, msg, new CallStruct());
        } else {
          TProtocolUtil.skip(iprot, TType.STRUCT);
          iprot.readMessageEnd();
          CallStruct.reply(oprot, msg, new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '"+msg.name+"'"));
        }
        return true;
      } catch (TProtocolException e) {
        iprot.readMessageEnd();
        CallStruct.reply(oprot, msg, new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage()));
        return false;
      }
    }

  }

  /** The arguments of both calls; refreshComplete has no endpoints. */
  public static final class update_args extends CallStruct {
    public Map<String, String> filter;
    public List<ServiceEndpointData> endpoints;

    public update_args() {}

    public update_args(Map<String, String> filter, List<ServiceEndpointData> endpoints)
    {
      this.filter = filter;
      this.endpoints = endpoints;
    }

    protected void readField(TProtocol iprot, TField field) throws TException
    {
      if (field.id == 1 && field.type == TType.MAP) {
        this.filter = EndpointDiscovery.readFilter(iprot);
      } else if (field.id == 2 && field.type == TType.LIST) {
        // The element class is passed so that readList can build each ServiceEndpointData.
        this.endpoints = readList(iprot, ServiceEndpointData.class);
      } else {
        super.readField(iprot, field);
      }
    }

    protected void writeFields(TProtocol oprot) throws TException
    {
      EndpointDiscovery.writeFilter(oprot, this.filter);
      // The endpoints go as field 2, a list of structs, after the filter field.
      writeList(oprot, "endpoints", 2, TType.STRUCT, this.endpoints);
    }
  }

}
