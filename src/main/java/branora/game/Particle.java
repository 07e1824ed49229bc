/*
 * Animates grid pieces as fixed-point particles that leave their cell under constant acceleration
 * until they pass a target row or column, then snap to it. Instances come from a stack-like pool
 * through acquire and go back through release. cellSize and originY are shared by all particles
 * and must be set before any position is computed. launch, hop and slide each set velocity,
 * acceleration and target, copy the pixel position into fixed point and mark the particle active,
 * after which update moves it each frame.
 */
package branora.game;

import java.util.Vector;

final class Particle {
    public static int cellSize;
    public static int originY;
    private static final int unit = FixedMath.toFixed(64);
    private static final int[] xSteps = {3, -3, 5, 0, -2, 5, -5};
    private static final int[] ySteps = {-50, -30, 10, -40, -20, -25, -10};
	private static Vector pool = null;
	
	public static Particle acquire(byte row, byte col, byte color)
	{
		if (pool == null) 
			pool = new Vector();
		if (pool.isEmpty())
		{
			return new Particle(row, col, color);
		}
		Particle p = (Particle)pool.elementAt(pool.size() - 1);
		pool.removeElementAt(pool.size() - 1);
		return p.reset(row, col, color);
	}
	
	public final void release()
	{
		// The pool is created in acquire, so this may run only after acquire has been called once.
		pool.addElement(this);
	}
	
    private byte targetRow = -1;
    private byte targetCol = -1;
    public byte row;
    public byte col;
    public byte color;
    public int pixelX;
    public int pixelY;
    public boolean active;
    private int velX;
    private int velY;
    private int accX = unit;
    private int accY = unit;
    private int fixX;
    private int fixY;
	
	private Particle reset(byte row, byte col, byte color)
	{
		 this.color = color;
		this.row = row;
		this.col = col;
			this.pixelX = this.col * cellSize;
			// Rows count upward from originY: with cellSize 20 and originY 300, row 2 sits at
			// pixelY 260.
			this.pixelY = (originY - this.row * cellSize);
			this.velY = 0;
			this.velX = 0;
        this.targetCol = -1;
        this.targetRow = -1;
	    return this;
	}
	
    private Particle(byte row, byte col, byte color) {
        this.color = color;
        this.row = row;
        this.col = col;
			this.pixelX = this.col * cellSize;
			this.pixelY = (originY - this.row * cellSize);
			this.velY = 0;
			this.velX = 0;
    }

    final boolean isAt(int row, int col) {
        return this.row == row && this.col == col;
    }
    public final void update(int deltaMs) {
        if (!this.active) return;
        int pvx = this.velX;
        int pvy = this.velY;
        // time step in fixed point, scaled so that 250 ms is one unit
        int dt = FixedMath.divFixed(FixedMath.toFixed(deltaMs), FixedMath.toFixed(1000/4));
        this.velX += FixedMath.mulFixed(this.accX, dt);
        // The shift halves the sum of old and new velocity, so the position follows constant
        // acceleration over the step.
        this.fixX += FixedMath.mulFixed(pvx + this.velX, dt) >> 1;
        this.velY += FixedMath.mulFixed(this.accY, dt);
        this.fixY += FixedMath.mulFixed(pvy + this.velY, dt) >> 1;
				
        this.pixelX = FixedMath.toInt(this.fixX);
        this.pixelY = FixedMath.toInt(this.fixY);
		
        // Ends a sideways move once pixelX passes the target column's x in the direction of
        // travel.
        if (this.targetCol >= 0 && ((this.targetCol < this.col && this.pixelX < this.targetCol * cellSize) || (this.targetCol > this.col &&  this.pixelX > this.targetCol * cellSize))) 
		{
            this.col = this.targetCol;
            this.pixelX = this.col * cellSize;
        } 
		else if (this.pixelY > originY - this.targetRow * cellSize) 
		{
            this.row = this.targetRow;
            this.pixelY = originY - this.targetRow * cellSize;
        } 
		else return;
        this.active = false;
    }

    public final void launch(int i) {
        // The modulo keeps any non-negative i inside the seven-entry tables.
        this.velX = FixedMath.toFixed(xSteps[i % xSteps.length]);
        this.velY = FixedMath.toFixed(ySteps[i % ySteps.length]);
        this.accX = 0;
        this.accY = unit;
        this.targetRow = -1;
        this.targetCol = -1;
        this.fixX = FixedMath.toFixed(this.pixelX);
        this.fixY = FixedMath.toFixed(this.pixelY);
        this.active = true;
    }

    public final void hop(byte rows) {
        this.velX = 0;
        this.velY = FixedMath.toFixed(-this.row);
        this.accX = 0;
        this.accY = unit;
        this.targetRow = ((byte)(this.row + rows));
        this.targetCol = -1;
        this.fixX = FixedMath.toFixed(this.pixelX);
        this.fixY = FixedMath.toFixed(this.pixelY);
        this.active = true;
    }

    public final void slide(byte columns) {
        this.velX = FixedMath.toFixed(columns);
        this.velY = 0;
        this.accX = columns < 0? -unit : unit;
        this.accY = 0;
        this.targetRow = -1;
        this.targetCol = ((byte)(this.col + columns));
        this.fixX = FixedMath.toFixed(this.pixelX);
        this.fixY = FixedMath.toFixed(this.pixelY);
        this.active = true;
    }
}
