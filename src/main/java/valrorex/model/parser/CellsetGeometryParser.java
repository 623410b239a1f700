/*
 * Reads a cell-set XML document into a Geometry of cells and walls, plus the names of cell and
 * wall groups. Both entry points build a DOM with external entities disabled, normalize it and
 * pass it to parseXML, printing any caught failure and returning null. parseXML supports two
 * layouts: walls defined once under /cellsetdata/walls and referenced by id from each cell, or
 * walls written inside each cell. The parsed document is kept in the doc field because
 * getCellCount reads it when assertions check the cell total.
 */
package valrorex.model.parser;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import valrorex.model.Geometry;
import valrorex.model.objects.Cell;
import valrorex.model.objects.Point;
import valrorex.model.objects.Wall;

public class CellsetGeometryParser implements ICellGeometryParser {
	
	Document doc;
	
	@Override
	public Geometry getGeometryFromFile(String xmlFile) {
	    // Only the listed checked exceptions are caught here. Runtime errors, such as
	    // NumberFormatException from a bad attribute or the wall-chain exception from Cell,
	    // propagate to the caller.
	    try {
		    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		    disableExternalEntities(dbFactory);
		    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

		    doc = dBuilder.parse(new File(xmlFile));
		    doc.getDocumentElement().normalize();
		    
		    return parseXML(doc);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
	    
		return null;
	}
	
	public Geometry getGeometryFromString(String xmlString) {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder dBuilder = null;
	    try {
	    	disableExternalEntities(dbFactory);
	    	dBuilder = dbFactory.newDocumentBuilder();

		    doc = dBuilder.parse(new InputSource(new StringReader(xmlString)));
		    doc.getDocumentElement().normalize();
		    return parseXML(doc);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}

	// Keeps the parser from resolving external entities and DTDs
	private static void disableExternalEntities(DocumentBuilderFactory dbFactory) throws ParserConfigurationException {
		// If the factory does not support a feature, setFeature throws
		// ParserConfigurationException, and both callers turn that into a null result.
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbFactory.setXIncludeAware(false);
		dbFactory.setExpandEntityReferences(false);
	}

	private Geometry parseXML(Document doc) throws XPathExpressionException {
		Geometry geometry = new Geometry();
		
		/* 
		 * If /cellsetdata/walls exists, walls are listed separately and
		 * cells refer to them by id; otherwise each cell contains its walls.
		 */
		XPathFactory factory = XPathFactory.newInstance();
	    XPath xpath = factory.newXPath();
	    
	    XPathExpression expr = xpath.compile("/cellsetdata/walls");
	    // The boolean XPath result is true when at least one walls element exists directly under
	    // cellsetdata.
	    Boolean isWallNotInlined = (Boolean)expr.evaluate(doc, XPathConstants.BOOLEAN);
	    if (isWallNotInlined){
		    XPathExpression wallsQuery = xpath.compile("/cellsetdata/walls/wall");
		    NodeList wallsList = (NodeList) wallsQuery.evaluate(doc,XPathConstants.NODESET);
		    
		    // Maps each wall's id attribute to its Wall, and a repeated id keeps the later wall.
		    // Cells then take their walls from this table instead of parsing them again.
		    Hashtable<Integer, Wall> walltable = new Hashtable<Integer, Wall>();
		    for (int i = 0; i < wallsList.getLength(); i++) {
		    	
		    	Node wall = wallsList.item(i);
		    	
		    	assert wall instanceof Element;
		    	
		    	if(wall instanceof Element) {
		    		Element ew = (Element)wall;
		    		Integer id = Integer.parseInt(ew.getAttribute("id"));
		    		walltable.put(id, buildWall(id,ew));
		    		
		    	}
		    }
		    
		    NodeList cellsElements = doc.getElementsByTagName("cells");
		    assert cellsElements.getLength() == 1;
		    // Only the first cells element is used. Its children include whitespace text nodes,
		    // which the instanceof check skips.
		    NodeList cells = cellsElements.item(0).getChildNodes();
		    
		    for(int i = 0; i < cells.getLength(); i++) {
		    	Node cell = cells.item(i);
		    	assert cell instanceof Element;
		    	
		    	if(cell instanceof Element) {
		    		geometry.addCell(buildCellWithoutWallsInlined((Element)cell, walltable));
		    	}
		    }
		    
		    // getCellCount returns the count attribute of the cells element, and this comparison
		    // runs only when the JVM has assertions enabled.
		    assert geometry.getCellCount() == this.getCellCount();
	    }
	    else {
	    	NodeList cellsElements = doc.getElementsByTagName("cells");
		    assert cellsElements.getLength() == 1;
		    NodeList cells = cellsElements.item(0).getChildNodes();
		    
		    for(int i = 0; i < cells.getLength(); i++) {
		    	Node cell = cells.item(i);
		    	assert cell instanceof Element;
		    	
		    	if(cell instanceof Element) {
		    		geometry.addCell(buildCellWithWallsInlined((Element)cell));
		    	}
		    }
		    
		    assert geometry.getCellCount() == this.getCellCount();
	    }
	  
	    // load cellgroup names and wallgroup names
		updateCellGroupName(geometry,doc);
		updateWallGroupName(geometry,doc);
	    
		return geometry;
	}

	private void updateCellGroupName(Geometry geo, Document doc) throws XPathExpressionException {
		XPathFactory factory = XPathFactory.newInstance();
	    XPath xpath = factory.newXPath();
	    XPathExpression cellgroupsExpr = xpath.compile("/cellsetdata/groups/cellgroups/group");
	    
	    NodeList cellgroupEntries =  (NodeList) cellgroupsExpr.evaluate(doc,XPathConstants.NODESET);
	    for (int i = 0; i < cellgroupEntries.getLength(); i++) {
	    	
	    	Node cellgroupEntry = cellgroupEntries.item(i);
	    	
	    	assert cellgroupEntry instanceof Element;
	    	
	    	if(cellgroupEntry instanceof Element) {
	    		Element ew = (Element)cellgroupEntry;
	    		// The id attribute must parse as an integer, otherwise NumberFormatException ends
	    		// the whole parse.
	    		Integer id = Integer.parseInt(ew.getAttribute("id"));
	    		String name = ew.getAttribute("name");
	    		geo.addCellGroupName(id, name);
	    	}
	    }
	}
	
	private void updateWallGroupName(Geometry geo, Document doc) throws XPathExpressionException {
		XPathFactory factory = XPathFactory.newInstance();
	    XPath xpath = factory.newXPath();
	    XPathExpression wallgroupsExpr = xpath.compile("/cellsetdata/groups/wallgroups/group");
	    
	    NodeList wallgroupEntries =  (NodeList) wallgroupsExpr.evaluate(doc,XPathConstants.NODESET);
	    for (int i = 0; i < wallgroupEntries.getLength(); i++) {
	    	
	    	Node wallgroupEntry = wallgroupEntries.item(i);
	    	
	    	assert wallgroupEntry instanceof Element;
	    	
	    	if(wallgroupEntry instanceof Element) {
	    		Element ew = (Element)wallgroupEntry;
	    		Integer id = Integer.parseInt(ew.getAttribute("id"));
	    		String name = ew.getAttribute("name");
	    		geo.addWallGroupName(id, name);
	    	}
	    }
		
		
	}

	/*
	 * Builds a cell whose walls are defined inside the cell element.
	 */
	private Cell buildCellWithWallsInlined(Element cellElement) {
		int id = Integer.parseInt(cellElement.getAttribute("id"));
		int group = Integer.parseInt(cellElement.getAttribute("group"));
		// parseBoolean is true only for "true" in any letter case; any other value gives false.
		boolean truncated = Boolean.parseBoolean(cellElement.getAttribute("truncated"));
		LinkedList<Wall> walls = new LinkedList<Wall>();
		
		// Walls come from the first walls element inside the cell, in document order. They must
		// already run head to tail, since the Cell constructor rejects a broken chain.
		NodeList wallNodes = ((Element)cellElement.getElementsByTagName("walls").item(0)).getElementsByTagName("wall");
    	for(int i = 0; i < wallNodes.getLength(); i++) {
    		Node node = wallNodes.item(i);
    		if(node instanceof Element){
    			Element wallElement = (Element)node;
    			int wallId = Integer.parseInt(wallElement.getAttribute("id"));
    			walls.add(buildWall(wallId, wallElement));
    		}
    	}
		
		Cell cell = new Cell(id, group, walls);
		cell.setTruncated(truncated);
		return cell;
	}
	
	private Cell buildCellWithoutWallsInlined(Element cellElement, Hashtable<Integer, Wall> walltable) {
		int id = Integer.parseInt(cellElement.getAttribute("id"));
		int group = Integer.parseInt(cellElement.getAttribute("group"));
		boolean truncated = Boolean.parseBoolean(cellElement.getAttribute("truncated"));
		LinkedList<Wall> walls = new LinkedList<Wall>();
		LinkedList<Wall> connectedWalls = new LinkedList<Wall>();
		
		NodeList wallNodes = ((Element)cellElement.getElementsByTagName("walls").item(0)).getElementsByTagName("wall");
    	for(int i = 0; i < wallNodes.getLength(); i++) {
    		Node node = wallNodes.item(i);
    		if(node instanceof Element){
    			Element wallElement = (Element)node;
    			Integer wallId = Integer.parseInt(wallElement.getAttribute("id"));
    			// A wall id missing from the table yields null, which fails on the next line with
    			// NullPointerException. The cell id is set on the shared table entry before
    			// copying, so each copy made below carries this cell's id.
    			Wall w = walltable.get(wallId);
    			w.setCellID(id);
    			walls.add(w);
    		}
    	}
		
    	// Chain the walls head to tail, reversing walls where needed
    	connectedWalls.add(new Wall(walls.remove(0)));
    	// One pass per remaining wall is enough when each pass attaches one wall; a pass that
    	// finds no match changes nothing.
    	int maxIteration = walls.size();
    	for (int i = 0; i < maxIteration; i++) {
			for (Wall w : walls) {
				if (connectedWalls.getLast().getTail().equals(w.getHead())) {
					// Breaking right after remove stops the for-each from continuing over a
					// modified list, which would throw ConcurrentModificationException.
					walls.remove(w);
					connectedWalls.add(new Wall(w));
					break;
				} else if (connectedWalls.getLast().getTail().equals(w.getTail())) {
					walls.remove(w);
					connectedWalls.add(w.getReverse());
					break;
				}else if(w.getHead().equals(w.getTail())){
					walls.remove(w);
					break;
				}
				
			}

		}
    	if(!walls.isEmpty()){
    		// Walls that could not be connected are ignored.
    	}
		// Any walls left over are left out of the cell. If the connected chain does not close, the
		// Cell constructor throws.
		Cell cell = new Cell(id, group, connectedWalls);
		cell.setTruncated(truncated);
		return cell;
	}

	private Wall buildWall(int id, Element wallElement) {
		
		boolean edgewall = Boolean.parseBoolean(wallElement.getAttribute("edgewall")); 
		// edgewall is false unless the attribute reads "true" in any case, and group must parse as
		// an integer.
		int group = Integer.parseInt(wallElement.getAttribute("group"));
		LinkedList<Point> points = new LinkedList<Point>();
		
    	// Points come from the first points element inside the wall, in document order.
    	NodeList pointNodes = ((Element)wallElement.getElementsByTagName("points").item(0)).getElementsByTagName("point");
    	for(int i = 0; i < pointNodes.getLength(); i++) {
    		Node node = pointNodes.item(i);
    		if(node instanceof Element){
    			Element pointElement = (Element)node;
    			points.add(buildPoint(pointElement));
    		}
    	}
		
		Wall wall = new Wall(points);
		wall.setEdgeWall(edgewall);
		wall.setGroup(group);
		wall.setId(id);
		
		return wall;
	}

	private Point buildPoint(Element pointElement) {
		
		// Coordinates are read as floats and truncated toward zero, so "3.9" becomes 3 and "-2.7"
		// becomes -2.
		int x = (int)Float.parseFloat(pointElement.getAttribute("x")) ; 
		int y = (int)Float.parseFloat(pointElement.getAttribute("y"));
		
		return new Point(x,y);
	}
	
	private int getCellCount(){
		// Reads the count attribute of the first cells element in doc, so it reflects whichever
		// document was parsed last.
		NodeList cellsElements = doc.getElementsByTagName("cells");
	    Element cells = (Element)(cellsElements.item(0));
	    return Integer.parseInt(cells.getAttribute("count"));
	}
}
