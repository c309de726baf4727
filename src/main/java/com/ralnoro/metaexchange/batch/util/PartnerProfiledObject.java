package com.ralnoro.metaexchange.batch.util;

import MITI.MIRException;
import MITI.sdk.MIRElementType;
import MITI.sdk.profiles.LineageProfileLink;
import MITI.sdk.profiles.MIRProfileEntity;
import MITI.sdk.profiles.MIRProfileGroup;
import MITI.sdk.profiles.ProfileLink;
import MITI.sdk.profiles.ProfiledAttribute;
import MITI.sdk.profiles.ProfiledObject;
import MITI.sdk.profiles.Profiler;
import MITI.server.services.common.mir.ObjectDefinition;
import MITI.server.services.common.mir.ProfiledObjectDefinition;
import MITI.util.XmlUtil;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A class responsible for holding profiled objects in a tree. Child objects were either part of the initial
 * set of profiled object in the model or created using profile links.
 */
public class PartnerProfiledObject {
	/**
	 * A class responsible for holding all lineage links for a single destination node.
	 *
	 */
	class DestinationLineageLink {
		/**
		 * Destination node.
		 */
		ProfiledObject obj;
		/**
		 * ID used to uniquely identify the destination.
		 */
		String id;
		/**
		 * Lineage links grouped by source identity.
		 */
		Map<String, List<LineageProfileLink>> links = new HashMap<>();
		
		/**
		 * Constructs a <code>DestinationLineageLink</code> object.
		 * @param destination - destination object.
		 * @param id - ID of the destination object
		 */
		DestinationLineageLink(ProfiledObject destination, String id){
			this.obj = destination;
			this.id = id;
		}
		
		/**
		 * Adds a lineage link to the destination.
		 * @param profileLink - link to add
		 * @param srcIdentity - source identity. This value is used to create mapping from source to destination.
		 */
		public void addLink(LineageProfileLink profileLink, String srcIdentity){
			List<LineageProfileLink> srcList = links.get(srcIdentity);
			if (srcList == null){
				srcList = new ArrayList<>();
				links.put(srcIdentity, srcList);
			}
			srcList.add(profileLink);
		}
	}
	
	/**
	 * Child objects grouped by the map path of the link.
	 */
	private Map<String,   List<PartnerProfiledObject> > children =  new TreeMap<String ,   List<PartnerProfiledObject> >();
	
	/**
	 * List of group members of this object.
	 */
	private Map<String, List<PartnerProfiledObject>> groups =  new TreeMap<String ,   List<PartnerProfiledObject> >();

	/**
	 * Object references to other objects. for example Job input and Job output.
	 */
	private Map<String,   List<PartnerProfiledObject>> references =  new TreeMap<String ,   List<PartnerProfiledObject> >();
	
	/**
	 * List of lineage links.
	 */
	private Map<String, DestinationLineageLink > lineageLinks = new TreeMap<>();
	
	
	/**
	 * Profiled object whose information we are storing. 
	 */
	private ProfiledObject profiledObject;
	/**
	 * Attributes of the profiled object
	 */
	private  ProfiledAttribute[] attributes;
	/**
	 * Entity (type) of the profiled object.
	 */
	private  MIRProfileEntity entity;
	/**
	 * ID of the profiled object. 
	 */
	private  String objIdentity;
	/**
	 * The flag which tells us that identity is repeatable or not. Sometimes if 
	 * the profiler couldn't get all necessary data for object identity it uses 
	 * object ID which is not repeatable.
	 */
	private boolean isRepeatableIdentity;
	/**
	 * This flag is used to put more data to the output.
	 */
	private boolean isDebugMode = true;
	/**
	 * Group to which the profiled object belongs to. If it doesn't belong to 
	 * a group, this attribute will be null.
	 */
	private MIRProfileGroup entityGroup;
	/**
	 * This flag tells us that the object is a connection. For example
	 * SAS DI Job Transform in map path is a Source to Target Connection.
	 */
	private boolean isConnection = false;
	
	/**
	 * Constructs a <code>PartnerProfiledObject</code> object.
	 * @param parent 
	 * @param objIdentity
	 * @param isRepeatable
	 * @param entity
	 * @param entityGroup
	 * @param profiledObject
	 * @param atts
	 */
	public PartnerProfiledObject(PartnerProfiledObject parent, String objIdentity, boolean isRepeatable,   MIRProfileEntity  entity, MIRProfileGroup entityGroup, ProfiledObject profiledObject, ProfiledAttribute[] atts){
		this.parent = parent;
		this.profiledObject = profiledObject;
		this.attributes = atts;
		this.entity = entity;
		this.entityGroup = entityGroup;
		// The identity goes through the setter, so any later change to how it is stored applies
		// here too.
		setObjIdentity(objIdentity);
		this.isRepeatableIdentity = isRepeatable;
	}
	
	/**
	 * Adds child node to this node.
	 * @param child - child node
	 * @param linkMPath - map path of the link. 
	 */
	public void addChild(PartnerProfiledObject child, String linkMPath){
		List<PartnerProfiledObject> destinations =  children.get(linkMPath);
		if (destinations == null){
			destinations =  new ArrayList<PartnerProfiledObject>();
			children.put(linkMPath, destinations);
		}
		// The same child can be added more than once under one path, and each addition is printed.
		destinations.add(child);
	}
	
	/**
	 * Adds a group member to this node.
	 * @param child - group member
	 */
	public void addGroupChild(PartnerProfiledObject child){
		// The child must belong to a group, because its group name is the key; a child with a null
		// entityGroup throws NullPointerException here.
		String name = child.entityGroup.getName();
		List<PartnerProfiledObject> destinations =  groups.get(name);
		if (destinations == null){
			destinations =  new ArrayList<PartnerProfiledObject>();
			groups.put(name, destinations);
		}
		destinations.add(child);
	}
	
	/**
	 * Adds a reference between this object and the specified destination.
	 * @param dst - destination
	 * @param linkMPath - map path of the link
	 */
	public void addReference(PartnerProfiledObject dst, String linkMPath){
		List<PartnerProfiledObject> destinationReferences =  references.get(linkMPath);
		if (destinationReferences == null){
			destinationReferences =  new ArrayList<PartnerProfiledObject>();
			references.put(linkMPath, destinationReferences);
		}
		destinationReferences.add(dst);
	}
	
	/**
	 * Adds a lineage link to this node.
	 * @param profileLink - lineage link
	 * @param profiler - profiler used to compute source and destination identities
	 * @throws MIRException
	 */
	public void addLineageLink(LineageProfileLink profileLink, Profiler profiler) throws MIRException{
		String destinationSystemId = profiler.getProfiledObjectIdentity(profileLink.getDestinationNode());
		// All links that reach the same destination identity share one entry. The destination
		// object kept is the one from the first link added for that identity.
		DestinationLineageLink destinationLink = lineageLinks.get(destinationSystemId);
		if (destinationLink == null){
			destinationLink = new DestinationLineageLink(profileLink.getDestinationNode(), destinationSystemId);
			lineageLinks.put(destinationSystemId, destinationLink);
		}
		// Sources are grouped by the identity the profiler computes. Adding the same link twice
		// stores it twice, because nothing is removed as a duplicate.
		destinationLink.addLink(profileLink,  profiler.getProfiledObjectIdentity(profileLink.getSourceNode()));
	}
	
	/**
	 * Prints tree to the specified stream.
	 * @param level - indentation level of the node.
	 * @param out - PrintStream object
	 * @throws MIRException
	 */
	public void printTree(int level, PrintStream out) throws MIRException{
		// A group node is not printed itself. Its children are printed at the group's own level,
		// so they appear in the parent's Group element with no extra nesting.
		if (entityGroup!= null){
			//don't print group element
			for (List<PartnerProfiledObject> list : this.children.values() ){
				for (PartnerProfiledObject child : list){
					// This calls printEntity, not printTree, so a child that is itself grouped is
					// still printed as an entity.
					child.printEntity(level, out);
				}
			}
		}else{
			printEntity(level, out);
		}
	}
	
	/**
	 * Prints this entity and its subtree to the specified stream.
	 * @param level - indentation level of the node.
	 * @param out - PrintStream object
	 * @throws MIRException
	 */
	public void printEntity(int level, PrintStream out) throws MIRException{
		ObjectDefinition objDef = profiledObject.getObjectDefinition();
		printTabs( level, out);
		StringBuilder str = new StringBuilder();
		str.append("<Ent n=\""+escapeXMLChars(objDef.getObjectName()  )+"\"");
		str.append(" id=\""+ escapeXMLChars(getObjIdentity()) +"\"");
		String type =   entity!=null ? entity.getName() : null;
		str.append(" type=\""+type+"\"");
		if (isConnection){
			// This attribute is written only when true and isRepeatable only when false. A missing
			// attribute therefore means the default.
			str.append(" isConnection=\""+isConnection+"\"");
		}
		if (!isRepeatableIdentity){
			str.append(" isRepeatable=\""+isRepeatableIdentity+"\"");
		}
		if (profiledObject.getEntityName() != null){
			str.append(" gName=\""+ escapeXMLChars(profiledObject.getEntityName())  +"\"");
		}
		if (isDebugMode){
			str.append(" mId=\""+objDef.serialize()+"\"");
			str.append(" mType=\""+ MIRElementType.toString(objDef.getObjectType())+"\"");
			// The classifier is written only for feature entities that have had a classifier set.
			if (entity != null && entity.isFeature() && classifier != null){
				str.append(" classifier=\""+escapeXMLChars(classifier.getProfiledObject().getObjectDefinition().serialize())+"\"");
			}
		}
		str.append(">");
		out.println(str);
		
		
		if (attributes != null){
			for (ProfiledAttribute att : attributes){
				// The Object Id attribute is left out, compared without regard to case.
				if (att.getDisplayName().equalsIgnoreCase("Object Id")){
					continue;//skip the Object Id attribute
				}
				printTabs( level + 1, out);
				out.println("<Att n=\""+ escapeXMLChars(att.getDisplayName())+"\" v=\""+  escapeXMLChars(att.getValue()) +"\"/>");
			}
		}
		
		
		if (children.size() >  0){
			// Children, groups and references are held in TreeMaps, so link paths and group names
			// always print in sorted key order and repeated runs give the same output.
			for (String path : children.keySet()){
				
				printTabs( level + 1, out);
				out.println("<Lnk path=\""+ escapeXMLChars(path)+"\">");
				
				List<PartnerProfiledObject> refs = children.get(path);
				for (PartnerProfiledObject obj : refs){
					obj.printTree(level + 2, out);
				}
				
				printTabs( level + 1, out);
				out.println("</Lnk>");
			}
		}
		
		if (groups.size() > 0){
			for (String path : groups.keySet()){
				printTabs( level+1, out);
				List<PartnerProfiledObject> refs =  groups.get(path );
				out.println("<Group name=\"" + escapeXMLChars(path) + "\">");
				for (PartnerProfiledObject obj : refs){
					obj.printTree(level+2, out);
				}
				
				printTabs( level + 1, out);
				out.println("</Group>");
			}
		}
		
		
		printTabs( level, out);
		out.println("</Ent>");
	}
	
	/**
	 * Prints the references of this node, then those of its children and group members.
	 * @param out - PrintStream object
	 */
	public void printTreeReferenceLinks(PrintStream out){
		if (references.size() > 0){
			// Reference output uses fixed indentation rather than the tree level. Entries are
			// written depth-first: this node first, then its children, then its group members.
			out.println("  <Ref id=\"" + escapeXMLChars(getProfiledObject().getObjectDefinition().toString())  +"\">");
			for (String path : references.keySet()){
				out.println("     <Lnk path=\""+ escapeXMLChars(path)+"\">");
				List<PartnerProfiledObject> refs = references.get(path);
				for (PartnerProfiledObject obj : refs){
					out.println("       <Obj id=\""+ escapeXMLChars(obj.getProfiledObject().getObjectDefinition().toString())+"\" />");
				}
				out.println("     </Lnk>");
			}
			out.println("  </Ref>");
		}
		
		for (String path : children.keySet()){
			List<PartnerProfiledObject> pathChildren = children.get(path);
			for (PartnerProfiledObject child : pathChildren){
				child.printTreeReferenceLinks(out);
			}
			
		}
		
		if (groups.size() > 0){
			for (String path : groups.keySet()){
				List<PartnerProfiledObject> pathChildren = groups.get(path);
				for (PartnerProfiledObject child : pathChildren){
					child.printTreeReferenceLinks(out);
				}
				
			}
		}
	}
	
	/**
	 * Prints all lineage links to the specified stream.
	 * @param out - PrintStream object
	 * @throws MIRException
	 */
	public void printLineageLinks(PrintStream out) throws MIRException{
		
		for (String dstId : lineageLinks.keySet()){
			
			DestinationLineageLink destinationLink = lineageLinks.get(dstId);
			ProfiledObject destination = destinationLink.obj;
			
			out.print("  <Lin ");
			if (isDebugMode){
				out.print("dstMirId=\""+  escapeXMLChars(destination.getObjectDefinition().toString())  +"\" ");
			}else{
				out.println("dst=\""+ escapeXMLChars(dstId)   +"\" ");
			}
			out.println(">");
			LineageProfileLink anySourceLink = null;
			for (String srcId :  destinationLink.links.keySet()){
				List<LineageProfileLink> sources = destinationLink.links.get(srcId);
				for (LineageProfileLink link : sources){
					if (anySourceLink == null){
						anySourceLink = link;
					}
					ProfiledObject source = link.getSourceNode();
					out.print("    <Src ");
					if (isDebugMode){
						out.print("mirId=\""+ escapeXMLChars(source.getObjectDefinition().toString()) +"\" ");
					} else {
						out.println("id=\""+  escapeXMLChars(srcId)+"\" ");
					}
					if (isCrossLevelLink(source, destination)){
						out.print("isCrossLevel=\"true\" ");
					}
					// Only the first matching type is flagged. Link types not listed here print no
					// flag.
					if (link.getLinkType() == ProfileLink.LINK_TYPE.STITCHING){
						out.print("isStitchingLink=\"true\" ");
					}else if (link.getLinkType() == ProfileLink.LINK_TYPE.SEMANTIC_LINK){
						out.print("isSemantic=\"true\" ");
					}else if (link.getLinkType() == ProfileLink.LINK_TYPE.SUMMARY_LINEAGE){
						out.print("isSum=\"true\" ");
					}else if (link.getLinkType() == ProfileLink.LINK_TYPE.CONTROL_LINEAGE){
						out.print("isControl=\"true\" ");
					}
					out.println("/>");
				}
			}
			
			if (anySourceLink != null){
				// Expressions come from one link only, the first one met while walking the
				// sources. Sources are keyed in a HashMap, so which link that is depends on hash
				// order, not on insertion order.
				String[] expressions = anySourceLink.getLinkExpressions();
				if (expressions != null && expressions.length > 0){
					for (int index = 0; index < expressions.length; index++){
						// Empty expression strings are skipped, and they are printed only after
						// every Src element for this destination.
						if (expressions[index].length() > 0){
							out.println("    <Exp e=\"" +escapeXMLChars(expressions[index])+"\"/>");
						}
					}
				}
				
				expressions =  anySourceLink.getParentLinkExpressions() ;
				if (expressions != null && expressions.length > 0){
					for (int index = 0; index < expressions.length; index++){
						if (expressions[index].length() > 0){
							out.println("    <ParentExp e=\"" +escapeXMLChars(expressions[index])+"\"/>");
						}
					}
				}
			}
			
			
			out.println("  </Lin>");
		}
		
		
	}
	
	/**
	 * Returns true if the link is a cross level link meaning that it links an element of one level 
	 * with an element of another level.   
	 * @param source - source node
	 * @param destination - destination node
	 * @return true if it is a cross level link.
	 */
	private boolean isCrossLevelLink(ProfiledObject source, ProfiledObject destination){
		// The checks run in a fixed order and the first match returns true. Each one fires when
		// the destination is an instance of the listed element type code and the source is not an
		// instance of the paired code; any other pairing is not cross-level.
		ProfiledObjectDefinition dst = destination.getObjectDefinition();
		ProfiledObjectDefinition src = source.getObjectDefinition();
		// element type codes as used by the MIR model
		if (dst.isInstanceOf( (short) 123) ){
			if (  ! src.isInstanceOf (  (short) 77 ) ){
				return true;
			}
		}
		if (dst.isInstanceOf( (short) 77)){
			if (  ! src.isInstanceOf (  (short) 77 ) ){
				return true;
			}
		}
		if (dst.isInstanceOf( (short) 75)){
			if (  ! src.isInstanceOf (  (short) 75 ) ){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Prints two spaces per indentation level to the specified stream.
	 * @param level - indentation level
	 * @param out - PrintStream object
	 */
	private void printTabs(int level, PrintStream out){
		// Indentation is two spaces per level, so level 3 gives six spaces.
		for (int i = 0; i < level; i++){
			out.print("  ");
		}
	}

	public ProfiledObject getProfiledObject() {
		return profiledObject;
	}

	public ProfiledAttribute[] getAttributes(){
		return attributes;
	}
	
	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder();
		// In debug mode the serialized definition comes first. The whole string is XML-escaped
		// before it is returned.
		if (isDebugMode){
			builder.append(getProfiledObject().getObjectDefinition().serialize());
			builder.append(", ");
		}
		
		builder.append(getProfiledObject().getObjectDefinition().getObjectName() + ", id=" + getObjIdentity());
		return escapeXMLChars(builder.toString());
	}
	
	public void   setParent(  PartnerProfiledObject parent) {
	};
	
	
	
	private PartnerProfiledObject classifier = null;

	public void setClassifier(PartnerProfiledObject classifier) {
		this.classifier = classifier;
	}

	/**
	 * Two objects are equal when their profiled objects have equal object definitions.
	 */
	@Override
	public boolean equals(Object obj){
		
		ProfiledObject pObj = null;
		// Equality compares object definitions only, and a bare ProfiledObject with the same
		// definition also counts as equal.
		if (obj instanceof PartnerProfiledObject){
			PartnerProfiledObject partnerObj = (PartnerProfiledObject)obj;
			pObj = partnerObj.getProfiledObject();
		}else if (obj instanceof ProfiledObject){
			
			pObj = (ProfiledObject)obj;
		}else{
		 	return false;
		}

		return profiledObject.getObjectDefinition().equals( pObj.getObjectDefinition());
	}
	 
	@Override
	public int hashCode() {
		// This returns 0 when there is no definition. Otherwise it uses the definition's hash,
		// which keeps it consistent with equals.
		if (profiledObject == null || profiledObject.getObjectDefinition() == null){
			return 0;
		}else{
			return profiledObject.getObjectDefinition().hashCode();
		}
	}

	public void setObjIdentity(String objIdentity) {
		this.objIdentity = objIdentity;
	}

	public String getObjIdentity() {
		return objIdentity;
	}

	public void setIsConnection(boolean connection) {
		this.isConnection = connection;
	}
	
	
	private PartnerProfiledObject parent = null;
	public PartnerProfiledObject getParent(){
		return parent;
	}

	public static String escapeXMLChars( String t ){
		if ( t == null ) return null;
		// Typographic single and double quotes are folded into ASCII before escaping, so "‘a’"
		// becomes "'a'" first. A null input is returned as null rather than as an empty string.
		t = t.replaceAll( "[\\u2018\\u2019]", "'" ).replaceAll( "[\\u201C\\u201D]", "\"" );
		return XmlUtil.escapeXml( t );
	}
}
