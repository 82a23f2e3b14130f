package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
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
      call("servicesUpdate", new update_args(filter, endpoints));
    }

    public void refreshComplete(Map<String, String> filter) throws TException
    {
      call("refreshComplete", new update_args(filter, null));
    }

    private void call(String name, update_args args) throws TException
    {
      oprot_.writeMessageBegin(new TMessage(name, TMessageType.CALL, ++seqid_));
      args.write(oprot_);
      oprot_.writeMessageEnd();
      oprot_.getTransport().flush();

      TMessage msg = iprot_.readMessageBegin();
      if (msg.type == TMessageType.EXCEPTION) {
        TApplicationException x = TApplicationException.read(iprot_);
        iprot_.readMessageEnd();
        throw x;
      }
      if (msg.seqid != seqid_) {
        throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, name + " failed: out of sequence response");
      }
      TProtocolUtil.skip(iprot_, TType.STRUCT);
      iprot_.readMessageEnd();
    }

  }
  public static class Processor<I extends Iface> implements TProcessor {
    private static final TStruct RESULT_DESC = new TStruct("update_result");

    private Iface iface_;

    public Processor(Iface iface)
    {
      iface_ = iface;
    }

    public boolean process(TProtocol iprot, TProtocol oprot) throws TException
    {
      TMessage msg = iprot.readMessageBegin();
      try {
        boolean update = msg.name.equals("servicesUpdate");
        if (update || msg.name.equals("refreshComplete")) {
          update_args args = new update_args();
          args.read(iprot);
          iprot.readMessageEnd();
          if (update) {
            iface_.servicesUpdate(args.filter, args.endpoints);
          } else {
            iface_.refreshComplete(args.filter);
          }
          oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.REPLY, msg.seqid));
          oprot.writeStructBegin(RESULT_DESC);
          oprot.writeFieldStop();
          oprot.writeStructEnd();
          oprot.writeMessageEnd();
          oprot.getTransport().flush();
        } else {
          TProtocolUtil.skip(iprot, TType.STRUCT);
          iprot.readMessageEnd();
          EndpointDiscovery.writeException(oprot, msg, new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '"+msg.name+"'"));
        }
        return true;
      } catch (TProtocolException e) {
        iprot.readMessageEnd();
        EndpointDiscovery.writeException(oprot, msg, new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage()));
        return false;
      }
    }

  }

  /** The arguments of both calls; refreshComplete has no endpoints. */
  public static final class update_args implements Serializable {
    private static final TStruct STRUCT_DESC = new TStruct("update_args");

    private static final TField FILTER_FIELD_DESC = new TField("filter", TType.MAP, (short)1);
    private static final TField ENDPOINTS_FIELD_DESC = new TField("endpoints", TType.LIST, (short)2);

  public Map<String, String> filter;
  public List<ServiceEndpointData> endpoints;


  	public update_args() {}

  	public update_args(
      Map<String, String> filter,
      List<ServiceEndpointData> endpoints)
  	{
      this.filter = filter;
      this.endpoints = endpoints;
  	}

  	public void read(TProtocol iprot) throws TException
  	{
  		TField field;

  		iprot.readStructBegin();
  		while (true)
  		{
  			field = iprot.readFieldBegin();
  			if (field.type == TType.STOP) {
  				break;
  			}
  			if (field.id == 1 && field.type == TType.MAP) {
          this.filter = EndpointDiscovery.readFilter(iprot);
  			} else if (field.id == 2 && field.type == TType.LIST) {
          TList list = iprot.readListBegin();
          this.endpoints = new ArrayList<ServiceEndpointData>(list.size);
          for (int i = 0; i < list.size; ++i) {
            ServiceEndpointData endpoint = new ServiceEndpointData();
            endpoint.read(iprot);
            this.endpoints.add(endpoint);
          }
          iprot.readListEnd();
  			} else {
  	      TProtocolUtil.skip(iprot, field.type);
  			}
  			iprot.readFieldEnd();
  		}
  		iprot.readStructEnd();
  	}

  	public void write(TProtocol oprot) throws TException
  	{
  		oprot.writeStructBegin(STRUCT_DESC);

      if (this.filter != null) {
        oprot.writeFieldBegin(FILTER_FIELD_DESC);
        EndpointDiscovery.writeFilter(oprot, this.filter);
        oprot.writeFieldEnd();
      }
      if (this.endpoints != null) {
        oprot.writeFieldBegin(ENDPOINTS_FIELD_DESC);
        oprot.writeListBegin(new TList(TType.STRUCT, this.endpoints.size()));
        for (ServiceEndpointData endpoint : this.endpoints) {
          endpoint.write(oprot);
        }
        oprot.writeListEnd();
        oprot.writeFieldEnd();
      }
  		oprot.writeFieldStop();
  		oprot.writeStructEnd();
  	}

  }

}
