<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns one profile output file (ProfileOutput/Objects/Ent ...) into relationshipModels for the
  relationship service: one relationshipModel per Ent, whose subject is that Ent and which holds one
  containment relationship (type P) to each child Ent. Ids and types follow the same rules as
  ImportBridgeRelationshipLoader.setupEntityMaps.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

  <!-- file URI of the bridge directory, ending in / -->
  <xsl:param name="bridgePath" select="''"/>
  <xsl:param name="bridgeName" select="''"/>

  <xsl:variable name="types" select="document(concat($bridgePath, 'conf/SASMapping/MIR_ObjectTypes.xml'))"/>
  <xsl:key name="type" match="objectType" use="normalize-space(name)"/>

  <xsl:template match="/">
    <relationshipModels>
      <xsl:for-each select="//Ent">
        <relationshipModel>
          <xsl:apply-templates select="." mode="resource"/>
          <xsl:for-each select="Lnk/Ent | Group/Ent">
            <relationship type="P">
              <xsl:apply-templates select="." mode="resource"/>
            </relationship>
          </xsl:for-each>
        </relationshipModel>
      </xsl:for-each>
    </relationshipModels>
  </xsl:template>

  <!-- id: the Ent id, or name plus mType when it is empty; type: from MIR_ObjectTypes.xml by mType,
       a Class whose Native Type is PACKAGE taking the Package type; label: the name. -->
  <xsl:template match="Ent" mode="resource">
    <xsl:variable name="package" select="if (@mType = 'Class' and Att[@n = 'Native Type' and upper-case(@v) = 'PACKAGE'])
                                         then key('type', 'Package', $types)/type else ()"/>
    <xsl:variable name="type" select="if ($package) then $package else key('type', string(@mType), $types)/type"/>
    <resource externalId="{if (string(@id) = '') then concat(@n, @mType) else @id}"
              objectType="{if ($type) then normalize-space($type[1]) else '-1'}"
              label="{@n}"/>
  </xsl:template>
</xsl:stylesheet>
