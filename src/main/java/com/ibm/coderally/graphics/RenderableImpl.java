package com.ibm.coderally.graphics;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.coderally.entity.RaceImageContainer;
import com.ibm.coderally.geo.Point;

/**
 * Where one renderable stood in one saved frame: its id in the race's object table, position,
 * rotation in radians, opacity, and for cars the health percent and user.
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RenderableImpl implements RaceImageContainer {
	@JsonProperty("rID")
	final int id;
	@JsonProperty("x")
	final double x;
	@JsonProperty("y")
	final double y;
	@JsonProperty("rot")
	final double rotation;
	@JsonIgnore
	final String imageURL;
	@JsonProperty("opac")
	final float opacity;
	@JsonIgnore
	final float trackScale;
	@JsonProperty("dmg")
	int damage;
	@JsonProperty("user")
	String username;

	public RenderableImpl(int id, Point position, Double rotation, String imageURL, float opacity, float trackScale) {
		this.id = id;
		this.x = position.getX();
		this.y = position.getY();
		this.rotation = rotation;
		this.imageURL = imageURL;
		this.opacity = opacity;
		this.trackScale = trackScale;
	}

	public Point getPosition() {
		return new Point(x, y);
	}

	public void setDamage(int damage) {
		this.damage = damage;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/** A saved frame keeps no image, so there is nothing to let go. */
	@Override
	public void disposeImages() {
	}
}
